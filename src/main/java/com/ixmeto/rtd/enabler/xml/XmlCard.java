/*
 * Builds the card root element in its constructor. The card type's enum name becomes an attribute,
 * the shell header is reflected into an ItsoShellHolder, and each product is wrapped in an
 * XmlProduct, keeping list order.
 */
package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "card")
public class XmlCard {

	public static final String TAG = "com.ixmeto.rtd.enabler.xml.e";

	@Attribute(name = "cardType")
	private String cardType;

	@Element(name = "itsoShell")
	private ItsoShellHolder shell;

	@ElementList(inline = true, type = XmlProduct.class)
	private ArrayList products;

	public XmlCard(final CardInformation card, final List<Product> products) throws IllegalAccessException,
																				InvocationTargetException {
		this.cardType = card.getCardType().name();
		this.shell = new ItsoShellHolder(card.getShellHeader());

		this.products = new ArrayList();
		// A null products list throws NullPointerException here; an empty one writes no product
		// elements.
		for (Product product : products) {
			this.products.add(new XmlProduct(product));
		}
	}
}
