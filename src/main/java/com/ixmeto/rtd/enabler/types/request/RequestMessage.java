package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.types.MessageHeader;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.a.a.a.j;
import org.a.a.a.l;
import org.a.a.b.cw;
import org.a.a.d_2;
import org.a.a.g_2;
import org.a.a.k;
import org.a.a.o;
import org.a.a.p;

/**
 * Message carrying a header and one or more requests, serialized to XML.
 * 
 */
@o(a = "RequestMessage")
@k(a = "http://rtd.example/2011/10/rtds/thirdpartytoisas")
public class RequestMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// declare attributes here so they're only loaded once	
	private static final j registry;
	private static final p serializer;
		
	static {
		registry = new j();
	    // The serializer shares this registry, so converters registered on it apply to every
	    // generateXML call.
	    serializer = new cw(new l(registry));
	}
	
	/** Message header */
	@d_2(a="MessageHeader")
	private MessageHeader header;
	
	@g_2
	private List<Request> reqs;
	
	protected RequestMessage(int messageVersion, String partyId, Request... requests) {
		header = new MessageHeader(messageVersion, partyId);
		// This is a fixed-size list backed by the varargs array, so requests cannot be added or
		// removed later.
		reqs = Arrays.asList(requests);
	}
	
	/**
	 * Generates XML representation of the given requests.
	 */
	public static String generateXML(int messageVersion, String partyId, Request... requests) {
    	String xml;
	    StringWriter writer = new StringWriter();
    	try {
    		// This registers the Param converter again on every call, before serializing, so
    		// Params are always written through ProductParamsConverter.
    		registry.a(Param.class, ProductParamsConverter.class);
        	serializer.a(new RequestMessage(messageVersion, partyId, requests), writer);
        	xml = writer.toString();
    	} catch (Exception e) {
    		// Any serialization failure becomes unchecked, so callers never get partial XML.
    		throw new RuntimeException("Exception while generating XML for request", e);
    	}
    	return xml;
	}
	
	@Override
	public String toString() {
	    StringWriter writer = new StringWriter();
    	try {
			// This uses a fresh serializer without the registry, so Params are not written through
			// ProductParamsConverter here. On failure the trace is printed and whatever was
			// written so far is returned.
			new cw().a(this, writer);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return writer.toString();
	}
}
