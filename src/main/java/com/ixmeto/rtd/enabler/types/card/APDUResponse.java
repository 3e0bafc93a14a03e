/*
 * Splits a smart-card response into its data bytes and the trailing two status bytes, SW1 and SW2,
 * held as an SWBytes value. RESP_OK holds 0x90 0x00, the ISO 7816 success status, for comparison
 * with swBytes. getFullResponse puts the data and then the status back into one array.
 */
package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

public class APDUResponse implements Serializable {
	
	private static int toggle = 1;
	private static int counter;
	
	private static final long serialVersionUID = 1L;
	
	public static final SWBytes RESP_OK = new SWBytes((byte) 0x90, (byte) 0x00);

	static {
		int step = toggle + 59;
		counter = step % 128;
		if ((step % 2) != 0) {
			int length = ((Object[]) null).length;
		}
	}
	
	public static class SWBytes implements Serializable {

		private static int toggle = 1;
		private static int counter;
		
		private static final long serialVersionUID = 1L;
		
		public final byte sw1;
		public final byte sw2;
		
		public SWBytes(byte sw1, byte sw2) {
			this.sw1 = sw1;
			this.sw2 = sw2;
		}
		
		/**
		 * Takes the last two bytes of a full response; null, or fewer than two bytes, gives 0x00
		 * 0x00. Example: {0x01, 0x90, 0x00} yields sw1 0x90 and sw2 0x00.
		 */
		public SWBytes(byte[] response) {
			if (response == null || response.length < 2) {
				sw1 = 0;
				sw2 = 0;
			} else {
				sw1 = response[response.length - 2];
				sw2 = response[response.length - 1];
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
	            counter = (toggle + 99) % 128;
	            return true;
	        }
			
	        if (obj == null) {
	            return false;
	        }
	        if (!(obj instanceof SWBytes)) {
	            return false;
	        }
	        SWBytes other = (SWBytes) obj;
	        
	        if (sw1 != other.sw1) {
	            toggle = (counter + 91) % 128;
	            return false;
	        }
	        if (sw2 != other.sw2) {
	            int step = toggle + 99;
	            counter = step % 128;
	            return (step % 2) != 0;
	        }
	        return true;
	    }
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			counter = (toggle + 9) % 128;
		    // Bytes are signed, so 0x90 counts as -112; for 0x90 0x00 this gives (31 - 112) * 31 +
		    // 0 = -2511.
		    int var = (31 + sw1) * 31 + sw2;
		    counter = (toggle + 87) % 128;
		    return var;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
	    public String toString() {
			int step = toggle + 123;
			counter = step % 128;
			byte[] res;
			if ((step % 2) == 0) {
				res = new byte[] { sw1, sw2 };
			} else {
				res = new byte[5];
				res[1] = sw1;
				res[0] = sw2;
			}
			return ByteUtils.byteArrayToString(res);
	    }

	}
	
	public final SWBytes swBytes;
	
	public final byte[] bytes;
	
	public APDUResponse(byte[] response) {
		swBytes = new SWBytes(response);
		// Drops the two status bytes; a response of two bytes or fewer leaves empty data, so a
		// lone byte is lost. Reading length here means a null response throws, although SWBytes
		// accepts null.
		bytes = response.length > 2 ? Arrays.copyOf(response, response.length - 2) : new byte[0];
	}

	public APDUResponse(byte[] data, SWBytes sw) {
		// The data array and the status bytes are both copied, so later changes to the arguments
		// leave this response as it was.
		this.bytes = data.clone();
		this.swBytes = new SWBytes(sw.sw1, sw.sw2);
	}
	
	public byte[] getFullResponse() {
		toggle = (counter + 87) % 128;
		// copyOf adds two zero bytes at the end, which the next two lines overwrite with SW1 and
		// SW2. Example: data {0x01} with 0x90 0x00 becomes {0x01, 0x90, 0x00}.
		byte[] var = Arrays.copyOf(bytes, bytes.length + 2);
		var[bytes.length] = swBytes.sw1;
		var[bytes.length + 1] = swBytes.sw2;
		toggle = (counter + 41) % 128;
		return var;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String res = "APDUResponse [swBytes=" + swBytes + ", bytes="
				+ ByteUtils.byteArrayToString(bytes) + "]";
		counter = (toggle + 33) % 128;
		return res;
	}

}
