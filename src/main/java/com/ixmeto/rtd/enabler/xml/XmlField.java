/*
 * A leaf XML node written as a field element whose name and value are attributes; it holds no
 * children, and its toString gives a readable name-value pair.
 */
package com.ixmeto.rtd.enabler.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "field")
public final class XmlField implements XmlNode {

	@Attribute(name = "name")
	private String name;

	@Attribute(name = "value")
	private String value;

	public XmlField() {
	}
	
	public XmlField(final String name) {
		this.name = name;

	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final void setName(final String name) {
		this.name = name;
	}
	
	public final String getValue() {
		return value;
	}

	@Override
	public final void setValue(final String value) {
		this.value = value;
	}

	/**
	 * Leaf nodes reject children, so addField must only be called on composites.
	 */
	@Override
	public final void addField(final XmlNode field) {
		throw new UnsupportedOperationException(
				"XmlField does not support addField method");

	}

	@Override
	public final String toString() {
		return "<" + "Name=\"" + name + "\"" + ", " + "value=\"" + value + "\">";
	}
}
