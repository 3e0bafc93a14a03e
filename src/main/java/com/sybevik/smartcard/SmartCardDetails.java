/*
 * Serializable bundle of a card's CardInformation plus its type 22 and type 23 product lists.
 * setProducts takes the two list references out of a SmartCardProduct, so later changes to those
 * lists also show here.
 */
package com.sybevik.smartcard;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class SmartCardDetails implements Serializable {
    private CardInformation cardInformation;
    private List<SmartCardProductType22> type22Products;
    private List<SmartCardProductType23> type23Products;

    public SmartCardDetails() {
        // Starting with Collections.emptyList means the getters return an empty list rather than
        // null before any setter runs. That list is immutable, so callers must set a new list
        // instead of adding to it.
        this.type22Products = Collections.emptyList();
        this.type23Products = Collections.emptyList();
    }

    public final CardInformation getCardInformation() {
        return this.cardInformation;
    }

    public final void setCardInformation(CardInformation cardInformation) {
        this.cardInformation = cardInformation;
    }

    public final List<SmartCardProductType22> getType22Products() {
        return this.type22Products;
    }

    public final void setType22Products(List<SmartCardProductType22> type22Products) {
        this.type22Products = type22Products;
    }

    public final List<SmartCardProductType23> getType23Products() {
        return this.type23Products;
    }

    public final void setType23Products(List<SmartCardProductType23> type23Products) {
        this.type23Products = type23Products;
    }

    public final void setProducts(SmartCardProduct smartCardProduct) {
        this.type22Products = smartCardProduct.getType22Products();
        this.type23Products = smartCardProduct.getType23Products();
    }


    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();
        data.append("SmartCardDetails{");
        data.append("cardInformation=");
        // CardInformation and the product classes do not override toString, so these parts print
        // as default class-and-hash strings.
        data.append(this.cardInformation);
        data.append(", type22Products=");
        data.append(this.type22Products);
        data.append(", type23Products=");
        data.append(this.type23Products);
        data.append("}");

        return data.toString();
    }
}
