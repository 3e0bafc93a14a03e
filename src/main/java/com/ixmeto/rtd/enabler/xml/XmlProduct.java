package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.types.itso.Product;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * A card product as XML: one field per getter of the product, as ItsoShellHolder does for the
 * shell.
 */
@Root(name = "product")
public class XmlProduct {

	@ElementListUnion({
		@ElementList(entry = "field", type = XmlField.class, inline = true),
		@ElementList(entry = "composite", type = XmlCompositeField.class, inline = true)
	})
	private ArrayList fields = new ArrayList<XmlNode>();

	public XmlProduct(final Product product) throws IllegalAccessException, InvocationTargetException {
		XmlReflector.populateFields(product, fields);
	}
}
