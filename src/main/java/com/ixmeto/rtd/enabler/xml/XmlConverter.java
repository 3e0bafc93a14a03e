package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.a.a.b.cv;
import org.a.a.b.cw;
import org.a.a.e.v;
import org.a.a.p;
import org.xmlpull.v1.XmlPullParserException;

public class XmlConverter {
	
	/** The list method names that must be excluded from all XML conversion **/
	public static final String[] EXCLUTED_METHODS = { "getClass", "getSectors", "getDeclaringClass", "getClassCode" };
	
	
	
	private XmlCard cardXml;
	private CardInformation cardInfo;
	private List<Product> products;
	
	public XmlConverter(final CardInformation info, final List<Product> products) {
		this.cardInfo = info;
		this.products = products;
	}

	
	/**
	 * Builds the card XML from the constructor arguments and also keeps it in cardXml, which
	 * saveXmlToFile writes.
	 */
	public String generateCardXml() throws IOException, IllegalAccessException,
											InstantiationException, NoSuchMethodException,
											InvocationTargetException, XMLStreamException,
											org.a.a.a.d_2, cv, v,
											XmlPullParserException {

		// Rebuilt on every call, so the string always reflects the current card and product list.
		cardXml = new XmlCard(cardInfo, products);
		
		p serializer = new cw(
				new org.a.a.a.a_2());
		StringWriter writer = new StringWriter();
		serializer.a(cardXml, writer);
		return writer.toString();
	}

	
	public File saveXmlToFile(final File outputDir, final String filename) throws IOException,
												IllegalAccessException,
												InstantiationException, NoSuchMethodException,
												InvocationTargetException, XMLStreamException,
												org.a.a.a.d_2, cv, v,
												XmlPullParserException {
		
		p serializer = new cw(
				new org.a.a.a.a_2());

		File outputFile = new File(outputDir, filename);
		
		// Creates the directory and any parents before writing; an existing directory is left as
		// it is.
		outputDir.mkdirs();
		
		// cardXml is set only by generateCardXml, so that must run before this method.
		serializer.a(cardXml, outputFile);

		return outputFile;
	}
}
