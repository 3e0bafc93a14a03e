/*
 * Decodes a buffer of TLV blocks into authentication, verify, storage-file, directory-size,
 * anti-tear and directory-selection settings. Blocks are either parsed here with TlvParser or
 * passed in already parsed. Each constructor walks the blocks once, keeps the raw buffer, and
 * afterwards only getters read the fields. The tag of the last FID or path block seen sets
 * selectTag, and getITSODF, getITSODFString and toString use it to choose which identifier to
 * report.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.tlv.TlvBlock;
import com.ixmeto.rtd.enabler.common.tlv.TlvParser;

import java.io.Serializable;
import java.util.List;

public class ParameterEF implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Tag values matched against each TLV block's tag; blocks with any other tag are skipped
     * without error.
     */
    public static final byte MUTUAL_AUTHENTICATION_ALGORITHM_SUPPORT = (byte) 0xC1;
    public static final byte VERIFY_COMMAND_PARAMETER = (byte) 0xC2;
    public static final byte STORAGE_EF_SHORT_FILE_ID = (byte) 0xC3;
    public static final byte DIRECTORY_SIZE = (byte) 0xC4;
    public static final byte ANTI_TEAR_MECHANISM = (byte) 0xC5;
    public static final byte ITSO_DF_FILE_ID = (byte) 0xC6;
    public static final byte ITSO_DF_PATH = (byte) 0xC7;
    public static final byte SOFTWARE_ANTI_TEAR_REQ = 0x01;
    
    public static final byte DES_8K_8C       = 0x01;
    public static final byte TDES_16K_8C     = 0x02;
    public static final byte SM_MAC_TDES_16K_8C     = 0x03;
    
    /**
     * The four authentication fields and the two verify fields are widened from signed bytes, so a
     * stored byte such as 0xC2 reads back as -62, not 194.
     */
    private short authAlgType = 0;
    private short authP1      = 0;
    private short extAuthP2   = 0;
    private short intAuthP2   = 0;
    
    private short verifyP1      = 0;
    private short verifyP2      = 0;
    
    /**
     * Defaults of 1 and 96 stand when the buffer has no storage-file or directory-size block.
     */
    private short storageEFShortFID = 1;
    private short dirSize           = 96;
    private short antiTearMech      = 0;
    /**
     * Stays 0 when neither the FID nor the path tag appears, so both isSelectBy methods then
     * return false.
     */
    private byte  selectTag = 0;
    private byte[] itsoDfFid  = null;
    private byte[] itsoDfPath = null;
    private byte[] fullParamEf = null;

    /**
     * Parses from aOffset on, but keeps the whole aData array, including any bytes before the
     * offset, as the full parameter data.
     */
    public ParameterEF(byte[] aData, int aOffset) {
        List<TlvBlock> tlvs = new TlvParser().parse(aData, aOffset);

        for (TlvBlock tlv : tlvs) {
            switch (tlv.getTag()) {
            case MUTUAL_AUTHENTICATION_ALGORITHM_SUPPORT:
                // The data array is indexed at 0 to 3 only after the length check for four bytes;
                // a repeated tag overwrites the earlier values.
                tlv.assertLength(4);
                authAlgType = tlv.getData()[0];
                authP1      = tlv.getData()[1];
                extAuthP2   = tlv.getData()[2];
                intAuthP2   = tlv.getData()[3];
                break;
                
            case VERIFY_COMMAND_PARAMETER:
                tlv.assertLength(2);
                verifyP1   = tlv.getData()[0];
                verifyP2   = tlv.getData()[1];
                break;
            
            case STORAGE_EF_SHORT_FILE_ID:
                // asByte reduces the block to a single byte value, which is then widened to short.
                storageEFShortFID = tlv.asByte();
                break;
                
            case DIRECTORY_SIZE:
                dirSize = tlv.asByte();
                break;
                
            case ANTI_TEAR_MECHANISM:
                antiTearMech = tlv.asByte();
                break;
                
            case ITSO_DF_FILE_ID:
                // A FID block after a path block switches selection to the FID; both arrays are
                // still kept.
                selectTag  = tlv.getTag();
                itsoDfFid  = tlv.getData();
                break;
            case ITSO_DF_PATH:
                selectTag  = tlv.getTag();
                itsoDfPath = tlv.getData();
                break;
            }
        }
        // Stored by reference; getFullParamEF hands out a copy instead.
        fullParamEf = aData;
    }

    /**
     * Applies the same tag mapping as the parsing constructor to blocks already parsed, and does
     * not parse fullParamEf itself.
     */
    public ParameterEF(byte[] fullParamEf, List<TlvBlock> tlvs) {
        for (TlvBlock tlv : tlvs) {
            switch (tlv.getTag()) {
            case MUTUAL_AUTHENTICATION_ALGORITHM_SUPPORT:
                tlv.assertLength(4);
                authAlgType = tlv.getData()[0];
                authP1      = tlv.getData()[1];
                extAuthP2   = tlv.getData()[2];
                intAuthP2   = tlv.getData()[3];
                break;
            case VERIFY_COMMAND_PARAMETER:
                tlv.assertLength(2);
                verifyP1   = tlv.getData()[0];
                verifyP2   = tlv.getData()[1];
                break;
                
            case STORAGE_EF_SHORT_FILE_ID:
                storageEFShortFID = tlv.asByte();
                break;
                
            case DIRECTORY_SIZE:
                dirSize = tlv.asByte();
                break;
                
            case ANTI_TEAR_MECHANISM:
                antiTearMech = tlv.asByte();
                break;
                
            case ITSO_DF_FILE_ID:
                selectTag  = tlv.getTag();
                itsoDfFid  = tlv.getData();
                break;
            case ITSO_DF_PATH:
                selectTag  = tlv.getTag();
                itsoDfPath = tlv.getData();
                break;
            }
        }
        this.fullParamEf = fullParamEf;
    }

    public short getAntiTearMech() {
        return antiTearMech;
    }

    public short getAuthAlgType() {
        return authAlgType;
    }

    public short getAuthP1() {
        return authP1;
    }

    public short getDirSize() {
        return dirSize;
    }

    public short getExtAuthP2() {
        return extAuthP2;
    }

    /**
     * Returns a copy, so callers cannot change the stored buffer; a null buffer passed to a
     * constructor makes this throw NullPointerException.
     */
    public byte[] getFullParamEF() {
             return fullParamEf.clone();
    }
    
    /**
     * With no selection tag parsed, this takes the path branch, so getITSODFPath must then have
     * data or the clone throws NullPointerException.
     */
    public byte[] getITSODF() {
        byte[] result = null;
        if (isSelectByFID()) {
            result = getITSODFFID();
        }
        else {
            result = getITSODFPath();
        }
        return (result);
    }
    
    /**
     * Precondition: a FID block was parsed, otherwise itsoDfFid is null and clone throws.
     */
    public byte[] getITSODFFID() {
        return itsoDfFid.clone();
    }

    public byte[] getITSODFPath() {
        return itsoDfPath.clone();
    }

    /**
     * Unlike getITSODF, this returns null when the chosen array is absent instead of throwing. For
     * example, FID bytes {0x20, 0x00} give "0x2000" in lowercase hex.
     */
    public String getITSODFString() {
        String result = null;
        StringBuilder sb = new StringBuilder("0x");
        if(isSelectByFID()) {
            if (itsoDfFid == null) {
                return result;
            }
            for (byte b : itsoDfFid) {
                sb.append(String.format("%02x", b));
            }
        }
        else {
            if (itsoDfPath == null) {
                return result;
            }
            for (byte b : itsoDfPath) {
                sb.append(String.format("%02x", b));
            }
        }
        return sb.toString().trim();
    }

    public short getIntAuthP2() {
        return intAuthP2;
    }

    /**
     * Passes the raw selection tag to ByteUtils.b2s, so it reflects the last of the FID and path
     * tags seen, or 0 when neither appeared.
     */
    public short getSelectMethod() {
        return ByteUtils.b2s(selectTag);
    }

    public short getStorageEFShortFID() {
        return storageEFShortFID;
    }

    public short getVerifyP1() {
        return verifyP1;
    }

    public short getVerifyP2() {
        return verifyP2;
    }

    public boolean isSelectByFID() {
        boolean result = false;
        if (ITSO_DF_FILE_ID == selectTag) {
            result = true;
        }
        return result;
    }

    public boolean isSelectByPath() {
        boolean result = false;
        if (ITSO_DF_PATH == selectTag) {
            result = true;
        }
        return result;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ParameterEF [");
        sb.append("authAlg=").append(authAlgType).append(", ");
        sb.append("authP1=").append(authP1).append(", ");
        sb.append("extAuthP2=").append(extAuthP2).append(", ");
        sb.append("intAuthP2=").append(intAuthP2).append(", ");
        sb.append("verifyP1=").append(verifyP1).append(", ");
        sb.append("verifyP2=").append(verifyP2).append(", ");
        sb.append("storageEFShortFID=").append(storageEFShortFID).append(", ");
        sb.append("dirSize=").append(dirSize).append(", ");
        sb.append("antiTearMech=").append(antiTearMech).append(", ");
        // "Unknown" covers selectTag 0; FID and path are each printed when present, even if only
        // one was chosen for selection.
        String selectMethod = "Unknown, ";
        if (isSelectByFID()) {
            selectMethod = "by FID, ";
        }
        else if (isSelectByPath()) {
            selectMethod = "by Path, ";
        }
        sb.append("selectMethod=").append(selectMethod);
        if (itsoDfFid != null) {
            sb.append("itsoDFFID=0x").append(ByteUtils.byteArrayToString(itsoDfFid)).append(", ");
        }
        if (itsoDfPath != null) {
            sb.append("itsoDFPath=0x").append(ByteUtils.byteArrayToString(itsoDfPath)).append(", ");
        }
        if (fullParamEf != null) {
            sb.append("fullParamEF=0x").append(ByteUtils.byteArrayToString(fullParamEf));
        }
        sb.append("]");
        return sb.toString();
    }
}
