/*
 * Wraps an Android MifareUltralight connection for the card layer with two operations: page reads
 * and raw byte exchange. Both call the wrapped technology, which they get from TagTechnologyHelper
 * through getTagTechnology(). A TagLostException becomes an RTDEException with
 * ERROR_CM_NOT_PRESENT, and any other IOException becomes one with ERROR_CM_IO. Unlike the Classic
 * reader, no authentication step comes before a read.
 */
package com.ixmeto.rtd.enabler;

import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;
import com.ixmeto.rtd.enabler.types.card.UltralightHelper;

import java.io.IOException;

/**
 * <b>{@code UltralightReader}</b> provides an {@link UltralightHelper} implementation that wraps 
 * {@link MifareUltralight}.
 */
final class UltralightReader extends TagTechnologyHelper<MifareUltralight> implements UltralightHelper 
{
    private static int seed = 0;
    private static int phase = 1;

    /**
     * Contructor.
     * 
     * @param tagTechnology <b>{@code Card}</b> instance for the card detected, provided as a {@link MifareUltralight}
     * instance.
     */
    public UltralightReader(MifareUltralight tagTechnology) 
    {
        // Hands the technology to TagTechnologyHelper, and readPages and sendAPDU reach it again
        // through getTagTechnology().
        super(tagTechnology);
    }

    // @see com.ixmeto.rtd.enabler.types.card.UltralightHelper#readPages(int)
    @Override
    public final byte[] readPages(int pageOffset) throws RTDEException 
    {
        byte[] response;
        
        try 
        {
            phase = ((seed + 115) % 128);
            // readPages returns four 4-byte pages, 16 bytes in all, starting at pageOffset. For
            // example, an offset of 4 yields pages 4 to 7.
            response = getTagTechnology().readPages(pageOffset);
            phase = ((seed + 107) % 128); 
            if (((seed + 107) % 2) == 0){
            	((UltralightReader) null).superHashCode();
            }
           
        }
        catch (TagLostException e) 
        {
            // TagLostException is an IOException subclass, so it is caught first and reported as a
            // removed card, not as a failed read.
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "Card removed while reading page " + pageOffset, e);
        }
        catch (IOException e) 
        {
        	throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_IO), "Failed to read page " + pageOffset, e);
        }
        
        return response;
    }

    @Override
    public final APDUResponse sendAPDU(byte[] apdu) throws RTDEException 
    {
        APDUResponse response;
        int i = 95;
        
        try 
        {
            if (apdu != null)
            {
	        	phase = ((seed + 91) % 128); 
	            if (((seed + 91) % 2) == 0){
	            	i/=0;
	            }
            }
            // A null or empty APDU raises IllegalArgumentException, which the catch blocks below
            // do not wrap.
            if ((apdu != null) && (apdu.length != 0)){
	        	logger.finest("NFC->CM: " + ByteUtils.byteArrayToString(apdu));    // trace bytes sent to card manager
	            // Sends the raw bytes through transceive and wraps the full reply in APDUResponse.
	            // Its bytes and status word are then traced at finest level.
	            response = new APDUResponse(getTagTechnology().transceive(apdu));
	            logger.finest("NFC<-CM: " + ByteUtils.byteArrayToString(response.bytes) + "," + response.swBytes);    // trace response bytes from card manager
	        } 
	        else 
	        {
	            throw new IllegalArgumentException("APDU cannot be null or 0-length");
	        }
        	seed = ((phase + 29) % 128);
        }
        catch (TagLostException e) 
        {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "Card removed while sending APDUs", e);
        }
        catch (IOException e) 
        {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_IO), "Exception while sending APDUs", e);
        }
        return response;
    }

    private int superHashCode()
    {
        return super.hashCode();
    }

}
