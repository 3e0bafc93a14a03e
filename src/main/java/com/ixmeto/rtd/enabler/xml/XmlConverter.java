/*
 * Turns a card and its products into XML text or a file, using the Simple XML Persister with an
 * AnnotationStrategy. generateCardXml builds the XmlCard and keeps it in a field, and
 * saveXmlToFile writes that kept object. generateCardXml must therefore run first, or nothing has
 * been built to save.
 */
package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.simpleframework.xml.Serializer;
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

	
	public String generateCardXml() throws IOException, IllegalAccessException,
											InstantiationException, NoSuchMethodException,
											InvocationTargetException, XMLStreamException,
											ConvertException, PersistenceException, NodeException, Exception,
											XmlPullParserException {

		// The card is rebuilt on each call, so later changes to the stored products list show up
		// in the next output.
		cardXml = new XmlCard(cardInfo, products);
		
		Serializer serializer = new Persister(
				new AnnotationStrategy());
		StringWriter writer = new StringWriter();
		serializer.write(cardXml, writer);
		return writer.toString();
	}

	
	public File saveXmlToFile(final File outputDir, final String filename) throws IOException,
												IllegalAccessException,
												InstantiationException, NoSuchMethodException,
												InvocationTargetException, XMLStreamException,
												ConvertException, PersistenceException, NodeException, Exception,
												XmlPullParserException {
		
		Serializer serializer = new Persister(
				new AnnotationStrategy());

		File outputFile = new File(outputDir, filename);
		
		// Creating the directories before the write lets a missing output path succeed; the false
		// that mkdirs returns when they already exist is ignored.
		outputDir.mkdirs();
		
		serializer.write(cardXml, outputFile);

		return outputFile;
	}
}
