// Stand-in for Tune's attribution SDK (TuneEventItem): an event's line item, shown by toString.
package com.tune;

public final class TuneEventItem {

    private final String item;
    private double unitPrice;
    private String attribute2;
    private int quantity;

    public TuneEventItem(String item) {
        this.item = item;
    }

    public TuneEventItem withUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
        return this;
    }

    public TuneEventItem withAttribute2(String attribute2) {
        this.attribute2 = attribute2;
        return this;
    }

    public TuneEventItem withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() {
        return "TuneEventItem{item=" + item + ", unitPrice=" + unitPrice + ", attribute2=" + attribute2
                + ", quantity=" + quantity + "}";
    }
}
