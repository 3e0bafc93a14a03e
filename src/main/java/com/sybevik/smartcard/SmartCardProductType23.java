/*
 * Copies a card product and its directory entry into a serializable holder of plain values. The
 * constructor casts the product to Type23 and reads the promotion code, fare amount, passenger
 * counts, class, route, issue date, validity, expiry time and the origin and destination location
 * codes. The directory entry adds expiry date, product type and state, but only when it is an
 * IPEDirEntry. After construction every field has a getter and setter with no checks.
 */
package com.sybevik.smartcard;

import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type23;

import java.io.Serializable;
import java.util.Calendar;

public final class SmartCardProductType23 implements Serializable {
    private short promotionCode;
    private int amount;
    private short children;
    private short adults;
    private String classCode;
    private String routeCode;
    private Calendar issueDate;
    private byte validityCode;
    /**
     * The constructor overwrites this default with the product's expiry time.
     */
    private Short expiryTime = 0;
    private String origin;
    private String destination;
    private Calendar expiryDatewithTime;
    /**
     * Stays 0 when the directory entry isn't an IPEDirEntry; expiryDatewithTime and productState
     * stay null in that case.
     */
    private Byte pTyp = 0;
    private String productState;

    public SmartCardProductType23(Product product, DirEntry dirEntry) {
        // The cast throws ClassCastException for any other product type, so callers must pass a
        // Type23.
        Type23 type23Product = (Type23) product;
        this.promotionCode = type23Product.getPromotionCode();
        this.amount = type23Product.getAmountPaid().getAmount();
        this.children = type23Product.getNumChildren();
        this.adults = type23Product.getNumAdults();
        // The class code object is stored as its string form; a null anywhere in this chain, or in
        // the location chains below, throws NullPointerException.
        this.classCode = type23Product.getClassCode().toString();
        this.routeCode = type23Product.getRouteCode();
        this.issueDate = type23Product.getIssueDate();
        this.validityCode = type23Product.getValidityCode();
        this.expiryTime = type23Product.getExpiryTime();
        // Origin and destination are each reduced to the NLC string reached through the location's
        // LOCE.
        this.destination = type23Product.getDestination().getLOCE().getNLC();
        this.origin = type23Product.getOrigin().getLOCE().getNLC();
        // A null dirEntry fails instanceof, so it is accepted and simply leaves the three entry
        // fields at their defaults.
        if (dirEntry instanceof IPEDirEntry) {
            IPEDirEntry ipeDirEntry = (IPEDirEntry) dirEntry;
            this.expiryDatewithTime = ipeDirEntry.getExpiryDate();
            this.pTyp = ipeDirEntry.getPTYP();
            // Stores the enum constant's name rather than the enum itself.
            this.productState = ipeDirEntry.getProductState().name();
        }
    }

    public final short getAdults() {
        return adults;
    }

    public final void setAdults(short adults) {
        this.adults = adults;
    }

    public final int getAmount() {
        return amount;
    }

    public final void setAmount(int amount) {
        this.amount = amount;
    }

    public final short getChildren() {
        return children;
    }

    public final void setChildren(short children) {
        this.children = children;
    }

    public final String getClassCode() {
        return classCode;
    }

    public final void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public final String getDestination() {
        return destination;
    }

    public final void setDestination(String destination) {
        this.destination = destination;
    }

    public final Calendar getExpiryDatewithTime() {
        return expiryDatewithTime;
    }

    public final void setExpiryDatewithTime(Calendar expiryDatewithTime) {
        this.expiryDatewithTime = expiryDatewithTime;
    }

    public final Short getExpiryTime() {
        return expiryTime;
    }

    public final void setExpiryTime(Short expiryTime) {
        this.expiryTime = expiryTime;
    }


    public final Calendar getIssueDate() {
        return issueDate;
    }

    public final void setIssueDate(Calendar issueDate) {
        this.issueDate = issueDate;
    }

    public final String getOrigin() {
        return origin;
    }

    public final void setOrigin(String origin) {
        this.origin = origin;
    }

    public final Byte getPTyp() {
        return pTyp;
    }

    public final void setPTyp(Byte pTyp) {
        this.pTyp = pTyp;
    }

    public final String getProductState() {
        return productState;
    }

    public final void setProductState(String productState) {
        this.productState = productState;
    }

    public final short getPromotionCode() {
        return promotionCode;
    }

    public final void setPromotionCode(short promotionCode) {
        this.promotionCode = promotionCode;
    }

    public final String getRouteCode() {
        return routeCode;
    }

    public final void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public final byte getValidityCode() {
        return validityCode;
    }

    public final void setValidityCode(byte validityCode) {
        this.validityCode = validityCode;
    }


}
