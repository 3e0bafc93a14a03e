package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.a.a.a_2;
import org.a.a.d_2;
import org.a.a.f_2;
import org.a.a.o;

@o(a = "card")
public class XmlCard {

	public static final String TAG = "com.ixmeto.rtd.enabler.xml.e";

	@a_2(a = "cardType")
	private String cardType;

	@d_2(a = "itsoShell")
	private ItsoShellHolder shell;

	/**
	 * Inline list, so product elements appear directly under card without a wrapper element.
	 */
	@f_2(d = true)
	private ArrayList products;

	public XmlCard(final CardInformation card, final List<Product> products) throws IllegalAccessException,
																				InvocationTargetException {
		this.cardType = card.getCardType().name();
		this.shell = new ItsoShellHolder(card.getShellHeader());

		this.products = new ArrayList();
		// A null products list throws NullPointerException; an empty list writes no product
		// elements.
		for (Product product : products) {
			this.products.add(new XmlProduct(product));
		}
	}
}
