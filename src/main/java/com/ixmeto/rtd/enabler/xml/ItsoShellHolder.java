package com.ixmeto.rtd.enabler.xml;

import com.ixmeto.rtd.enabler.CardStates;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.a.a.g_2;
import org.a.a.o;

@o(a = "itsoShell")
public class ItsoShellHolder {

	/** Logging identifier */
	public static final String TAG = "com.ixmeto.rtd.enabler.xml.d";

	@g_2
	private ArrayList fields = new ArrayList<XmlNode>();

	public ItsoShellHolder(final ITSOShell shell) throws IllegalAccessException, InvocationTargetException {
		// Fills the list from the shell getters in the constructor; reflective failures propagate
		// to the caller.
		CardStates.ShellFieldBinder.populateFields(shell, fields);
	}
}
