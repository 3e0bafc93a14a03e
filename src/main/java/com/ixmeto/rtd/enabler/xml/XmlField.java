package com.ixmeto.rtd.enabler.xml;

import org.a.a.a_2;
import org.a.a.o;

@o(a = "field")
public final class XmlField implements XmlNode {

	@a_2(a = "name")
	private String name;

	@a_2(a = "value")
	private String value;

	/**
	 * Left without arguments so the XML library can create instances when reading.
	 */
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

	@Override
	public final void addField(final XmlNode field) {
		// A plain field holds a single value and cannot have children.
		throw new UnsupportedOperationException(
				"XmlField does not support addField method");

	}

	@Override
	public final String toString() {
		// Used for debugging only; the serialized XML does not come from this text.
		return "<" + "Name=\"" + name + "\"" + ", " + "value=\"" + value + "\">";
	}
}
