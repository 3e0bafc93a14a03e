package com.ixmeto.rtd.enabler.types.request;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.a.a.a.e;
import org.a.a.e.af;
import org.a.a.e.n;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Custom serializer/deserializer for {@link Param} elements.
 */
class ProductParamsConverter implements e<Param> {

	@Override
	public Param read(n node)
			throws IOException, XMLStreamException, XmlPullParserException {
		String key = node.d();
		String val = node.c();
		// Param's constructor takes the name first, the same order addParam uses.
		return new Param(val, key);
	}

	@Override
	public void write(af writer, Param value) {
		// The write order here and the read order above must stay in step so a written Param reads
		// back the same.
		writer.b(value.name);
		writer.a(value.value);
	}

}
