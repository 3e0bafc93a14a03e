/*
 * A named XML node that holds child nodes in insertion order, so reflected collections, arrays and
 * nested objects can nest to any depth; it takes children but not a value.
 */
package com.ixmeto.rtd.enabler.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "composite")

public final class XmlCompositeField implements XmlNode{

	@Attribute(name = "name")
	private String name;

	/**
	 * Each child is written as a field or composite element chosen by its class, and inline, so
	 * children sit directly under this element.
	 */
	@ElementListUnion({
		@ElementList(entry = "field", type = XmlField.class, inline = true),
		@ElementList(entry = "composite", type = XmlCompositeField.class, inline = true)
	})
	private ArrayList fields = new ArrayList<XmlNode>();

	public XmlCompositeField(final String name) {
		this.name = name;
	}
	
	@Override
	public final String getName() {
		return this.name;
	}
	
	@Override
	public final void setName(final String name) {
		this.name = name;
	}
	
	public final List<XmlNode> getFields() {
		return fields;
	}
	
	@Override
	public final void addField(final XmlNode field) {
		fields.add(field);
	}
	
	@Override
	public final void setValue(final String val){
		throw new UnsupportedOperationException(
				"XmlCompositeField does not support setValue");
	}
}
