/*
 * A serializable message header that the Simple framework maps to XML, writing MessageVersion
 * before Originator as the @Order annotation requires. Originator may be absent when reading. The
 * constructors' @Element parameters let the framework build instances through them.
 */
package com.ixmeto.rtd.enabler.types;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = { "MessageVersion", "Originator" })
@Root(name = "MessageHeader")
public class MessageHeader implements Serializable {
	
	private static int counter;
	private static int toggle = 1;
	
	private static final long serialVersionUID = 1L;
	
	@Element(name = "MessageVersion")
	private int msgVersion;

	// Left null by the one-argument constructor and by XML that has no Originator element.
	@Element(name = "Originator", required = false)
	private String originator;
	
	public MessageHeader(@Element(name = "MessageVersion") int msgVersion) {
		this.msgVersion = msgVersion;
	}

	public MessageHeader(
			@Element(name = "MessageVersion") int msgVersion,
			@Element(name = "Originator") String originator) {
		this.msgVersion = msgVersion;
		this.originator = originator;
	}
	
	public int getMsgVersion() {
		counter = (toggle + 39) % 128;
		int var = msgVersion;
		int step = counter + 63;
		toggle = step % 128;
		if ((step % 2) != 0) {
		    return var;
		}
		int length = ((Object[]) null).length;
		return var;
	}

	public String getOriginator() {
		counter = (toggle + 107) % 128;
		String var = originator;
		int step = counter + 81;
		toggle = step % 128;
		if ((step % 2) != 0) {
		    return var;
		}
		int quotient = 47 / 0;
		return var;
	}

}
