/*
 * Reads a file control record out of TLV data: only top-level blocks tagged 0x6f are opened,
 * inside them only 0xa5 groups, and within those a 0xc0 entry becomes the shell and a 0xe0 entry
 * the parameter structure. A later matching entry overwrites the field set before it, so the last
 * one found wins, and a getter returns null when no such entry appeared.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.tlv.TlvBlock;
import com.ixmeto.rtd.enabler.common.tlv.TlvParser;

import java.io.Serializable;
import java.util.List;

public class FileControlInfo implements Serializable {

	private static final byte TAG_FILE_CONTROL 	= (byte) 0x6f;
	private static final byte TAG_SHELL 		=  (byte) 0xc0;
	private static final byte TAG_GROUP 		=  (byte) 0xa5;
	private static final byte TAG_PARAMETER 	=  (byte) 0xe0;

	private static final long serialVersionUID = 1L;
	
	private ITSOShell shell;
	private ParameterEF parameterEF;

	public FileControlInfo(byte[] data, int offset) {
		// Parses the buffer from offset into top-level blocks and hands them to the list
		// constructor.
		this(new TlvParser().parse(data, offset));
	}

	public FileControlInfo(List<TlvBlock> topBlocks) {
		for (TlvBlock tb : topBlocks) {
			if (tb.getTag() != TAG_FILE_CONTROL)
				continue;
			parseGroups(tb.asBlocks());
		}
	}

	private void parseGroups(List<TlvBlock> blocks) {
		for (TlvBlock block : blocks) {
			byte tag = block.getTag();
			if (tag != TAG_GROUP) continue;
			parseEntries(block.asBlocks());
		}
	}
	
	private void parseEntries(List<TlvBlock> blocks) {
		for (TlvBlock block : blocks) {
			byte tag = block.getTag();
			if (tag == TAG_SHELL) {
				shell = new ITSOShell(block.getData(), 0);
				continue;
			}
			if (tag == TAG_PARAMETER) {
				// The parameter entry is given both its raw value and its nested blocks.
				parameterEF = new ParameterEF(block.getData(), block.asBlocks());
				continue;
			}
		}
	}

	public ITSOShell getITSOShell() {
		return shell;
	}

	public ParameterEF getParameterEF() {
		return parameterEF;
	}

	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("FileControlInfo [");
		if (shell != null) {
			b.append("shell=").append(shell).append(", ");
		}
		if (parameterEF != null)
			b.append("paramEF=").append(parameterEF);
		return b.append("]").toString();
	}
	
	
}
