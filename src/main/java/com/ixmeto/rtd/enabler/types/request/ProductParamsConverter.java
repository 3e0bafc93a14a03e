/*
 * Maps each Param to an XML element whose tag is the param's name and whose text is its value, and
 * maps such an element back into a Param when reading.
 */
package com.ixmeto.rtd.enabler.types.request;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.OutputNode;
import org.simpleframework.xml.stream.InputNode;

/**
 * Custom serializer/deserializer for {@link Param} elements.
 */
class ProductParamsConverter implements Converter<Param> {

	@Override
	public Param read(InputNode node)
			throws Exception {
		// The element's own tag becomes the name, so a parameter element with tag Zone and text 2
		// reads back as Param("Zone", "2").
		String value = node.getValue();
		String name = node.getName();
		return new Param(name, value);
	}

	@Override
	public void write(OutputNode writer, Param value) {
		// The output tag comes from the data, so each parameter needs a name that is valid as an
		// XML element name.
		writer.setName(value.name);
		writer.setValue(value.value);
	}

}
