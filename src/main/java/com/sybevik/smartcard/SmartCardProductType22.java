/*
 * Wraps a type 22 card product as plain fields, copied once in the constructor from the framework
 * product and its directory entry. ProductMapper creates it only when the entry's TYP is 22, and
 * its catch drops the product if any read here throws. The expiry date and product state come from
 * the directory entry rather than the product. After construction, the getters and setters only
 * read and write these stored values.
 */
package com.sybevik.smartcard;

import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type22;

import java.util.Calendar;

public final class SmartCardProductType22 {

    private short promotionCode;
    private int amount;
    private short children;
    private short adults;
    private String classCode;
    private String routeCode;
    private String validAtOrFromNlc;
    private String validToNlc;
    private Calendar validatyStartDTS;
    private Calendar expiryDatewithTime;
    private Calendar issueDate;
    private short passDuration;
    private byte validityCode;
    private String productState;

    public SmartCardProductType22(Product product, DirEntry dirEntry) {

        // The cast throws ClassCastException if the product is not a Type22, even though its
        // directory entry reported type 22.
        Type22 type22Product = (Type22) product;

        this.promotionCode = type22Product.getPromotionCode();

        // This chained getter and the ones below throw NullPointerException if any link, such as
        // getAmountPaid() or getValidAtOrFrom().getLOCE(), returns null. That aborts the whole
        // wrapper.
        this.amount = type22Product.getAmountPaid().getAmount();
        this.children = type22Product.getNumChildren();
        this.adults = type22Product.getNumAdults();
        // The class code is stored through toString, so it is kept as text whatever its source
        // type is.
        this.classCode = type22Product.getClassCode().toString();
        this.routeCode = type22Product.getRouteCode();
        this.validAtOrFromNlc = type22Product.getValidAtOrFrom().getLOCE().getNLC();
        this.validToNlc = type22Product.getValidTo().getLOCE().getNLC();
        this.validatyStartDTS = type22Product.getValidityStartDTS();
        this.issueDate = type22Product.getIssueDate();
        this.passDuration = type22Product.getPassDuration();
        this.validityCode = type22Product.getValidityCode();

        // For any other DirEntry subtype, expiryDatewithTime and productState stay null, so
        // readers must handle null for both.
        if(dirEntry instanceof IPEDirEntry) {
            IPEDirEntry dirEntryIPE = (IPEDirEntry) dirEntry;

            this.expiryDatewithTime = dirEntryIPE.getExpiryDate();

            // name() stores the enum constant's declared name, so renaming a constant in the
            // framework enum changes this string.
            this.productState = dirEntryIPE.getProductState().name();

        }

    }

    public final short getPromotionCode() {
        return this.promotionCode;
    }

    public final void setPromotionCode(short promotionCode) {
        this.promotionCode = promotionCode;
    }

    public final int getAmount() {
        return this.amount;
    }

    public final void setAmount(int amount) {
        this.amount = amount;
    }

    public final short getChildren() {
        return this.children;
    }

    public final void setChildren(short children) {
        this.children = children;
    }

    public final short getAdults() {
        return this.adults;
    }

    public final void setAdults(short adults) {
        this.adults = adults;
    }

    public final String getClassCode() {
        return this.classCode;
    }

    public final void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public final String getRouteCode() {
        return this.routeCode;
    }

    public final void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public final String getValidAtOrFromNlc() {
        return this.validAtOrFromNlc;
    }

    public final void setValidAtOrFromNlc(String validAtOrFromNlc) {
        this.validAtOrFromNlc = validAtOrFromNlc;
    }

    public final String getValidToNlc() {
        return this.validToNlc;
    }

    public final void setValidToNlc(String validToNlc) {
        this.validToNlc = validToNlc;
    }

    public final Calendar getValidatyStartDTS() {
        return this.validatyStartDTS;
    }

    public final void setValidatyStartDTS(Calendar validatyStartDTS) {
        this.validatyStartDTS = validatyStartDTS;
    }

    public final Calendar getIssueDate() {
        return this.issueDate;
    }

    public final void setIssueDate(Calendar issueDate) {
        this.issueDate = issueDate;
    }

    public final short getPassDuration() {
        return this.passDuration;
    }

    public final void setPassDuration(short passDuration) {
        this.passDuration = passDuration;
    }

    public final byte getValidityCode() {
        return this.validityCode;
    }

    public final void setValidityCode(byte validityCode) {
        this.validityCode = validityCode;
    }

    public final Calendar getExpiryDatewithTime() {
        return this.expiryDatewithTime;
    }

    public final void setExpiryDatewithTime(Calendar expiryDatewithTime) {
        this.expiryDatewithTime = expiryDatewithTime;
    }

    public final String getProductState() {
        return this.productState;
    }

    public final void setProductState(String productState) {
        this.productState = productState;
    }
}
