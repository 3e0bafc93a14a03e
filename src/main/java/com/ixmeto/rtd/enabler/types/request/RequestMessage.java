/*
 * Serializes a message header plus a list of typed requests into one namespaced RequestMessage XML
 * document. The static registry-backed serializer is shared by every call to generateXML. That
 * method binds Param to ProductParamsConverter and writes a new message built from the arguments.
 * The union list maps each request class to its own element name. toString writes the same object
 * with a plain Persister that has no registry.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.types.MessageHeader;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

/**
 * Message carrying a header and one or more requests, serialized to XML.
 * 
 */
@Root(name = "RequestMessage")
@Namespace(reference = "http://rtd.example/2011/10/rtds/thirdpartytoisas")
public class RequestMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// declare attributes here so they're only loaded once	
	private static final Registry registry;
	private static final Serializer serializer;
		
	static {
		// The serializer keeps a reference to this registry, so converters bound to the registry
		// later are still applied at write time.
		registry = new Registry();
	    serializer = new Persister(new RegistryStrategy(registry));
	}
	
	/** Message header */
	@Element(name="MessageHeader")
	private MessageHeader header;
	
	/**
	 * Inline entries are written directly under the root with no wrapper element. The element name
	 * is chosen by the runtime class, so a QueryRequest is written as Status.
	 */
	@ElementListUnion({
		@ElementList(entry = "LoadProduct", type = LoadProductRequest.class, inline = true),
		@ElementList(entry = "DeleteProduct", type = DeleteProductRequest.class, inline = true),
		@ElementList(entry = "AddSTRValue", type = AddSTRRequest.class, inline = true),
		@ElementList(entry = "DeductSTRValue", type = DeductSTRRequest.class, inline = true),
		@ElementList(entry = "AddStoredUse", type = AddStoredUseRequest.class, inline = true),
		@ElementList(entry = "DeductStoredUse", type = DeductStoredUseRequest.class, inline = true),
		@ElementList(entry = "UpdatePassExpiryDate", type = UpdatePassExpiryDateRequest.class, inline = true),
		@ElementList(entry = "ValidateProduct", type = ValidateProductRequest.class, inline = true),
		@ElementList(entry = "Status", type = QueryRequest.class, inline = true),
		@ElementList(entry = "Cancel", type = CancelRequest.class, inline = true)
	})
	private List<Request> reqs;
	
	/**
	 * Arrays.asList gives a fixed-size list backed by the varargs array. This constructor is
	 * reached through generateXML.
	 */
	protected RequestMessage(int messageVersion, String partyId, Request... requests) {
		header = new MessageHeader(messageVersion, partyId);
		reqs = Arrays.asList(requests);
	}
	
	/**
	 * Generates XML representation of the given requests.
	 */
	public static String generateXML(int messageVersion, String partyId, Request... requests) {
    	String xml;
	    StringWriter writer = new StringWriter();
    	try {
    		// The binding has to be in place before the write so that Param entries use their own
    		// names as tags. Without it they would fall back to the default mapping.
    		registry.bind(Param.class, ProductParamsConverter.class);
        	serializer.write(new RequestMessage(messageVersion, partyId, requests), writer);
        	xml = writer.toString();
    	} catch (Exception e) {
    		// Checked serialization failures are rethrown unchecked, and the message text says the
    		// failure happened while generating XML.
    		throw new RuntimeException("Exception while generating XML for request", e);
    	}
    	return xml;
	}
	
	@Override
	public String toString() {
	    StringWriter writer = new StringWriter();
    	try {
			// This Persister has no registry strategy, so Param entries here do not go through
			// ProductParamsConverter. A failure is only printed, and whatever was written so far
			// is returned.
			new Persister().write(this, writer);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return writer.toString();
	}
}
