package com.ixmeto.rtd.enabler.xml;

import java.util.ArrayList;
import java.util.List;

import org.a.a.a_2;
import org.a.a.g_2;
import org.a.a.o;

@o(a = "composite")

public final class XmlCompositeField implements XmlNode{

	@a_2(a = "name")
	private String name;

	@g_2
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
		// A composite holds children, never a text value.
		throw new UnsupportedOperationException(
				"XmlCompositeField does not support setValue");
	}
}
