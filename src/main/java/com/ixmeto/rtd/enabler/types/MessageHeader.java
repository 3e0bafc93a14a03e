package com.ixmeto.rtd.enabler.types;

import java.io.Serializable;

import org.a.a.d_2;
import org.a.a.m;
import org.a.a.o;

@m(a = { "MessageVersion", "Originator" })
@o(a = "MessageHeader")
public class MessageHeader implements Serializable {
	
	private static int counter;
	private static int toggle = 1;
	
	private static final long serialVersionUID = 1L;
	
	@d_2(a = "MessageVersion")
	private int msgVersion;

	@d_2(a = "Originator", c = false)
	private String originator;
	
	// Leaves originator null; use the two-argument constructor to set it.
	public MessageHeader(@d_2(a = "MessageVersion") int msgVersion) {
		this.msgVersion = msgVersion;
	}

	public MessageHeader(
			@d_2(a = "MessageVersion") int msgVersion,
			@d_2(a = "Originator") String originator) {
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
