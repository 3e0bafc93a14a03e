/*
 * Wraps a shell object as an itsoShell element whose children are built by reflection. The
 * constructor passes the shell to XmlReflector.populateFields, which adds one field or composite
 * node per public getter, and the union annotation writes each node by its class.
 */
package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "itsoShell")
public class ItsoShellHolder {

	/** Logging identifier */
	public static final String TAG = "com.ixmeto.rtd.enabler.xml.d";

	@ElementListUnion({
		@ElementList(entry = "field", type = XmlField.class, inline = true),
		@ElementList(entry = "composite", type = XmlCompositeField.class, inline = true)
	})
	private ArrayList fields = new ArrayList<XmlNode>();

	public ItsoShellHolder(final ITSOShell shell) throws IllegalAccessException, InvocationTargetException {
		XmlReflector.populateFields(shell, fields);
	}
}
