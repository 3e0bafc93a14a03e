/*
 * Serializable result of ProductMapper that holds the type 22 and type 23 product lists. The
 * constructor and setters keep the given list references, not copies, so a caller that keeps
 * modifying a passed list changes what this object holds.
 */
package com.sybevik.smartcard;

import java.io.Serializable;
import java.util.List;

public final class SmartCardProduct implements Serializable {
    private List<SmartCardProductType22> type22Products;
    private List<SmartCardProductType23> type23Products;

    public SmartCardProduct(List<SmartCardProductType22> type22Products, List<SmartCardProductType23> type23Products) {
        this.type22Products = type22Products;
        this.type23Products = type23Products;
    }


    public final List<SmartCardProductType22> getType22Products() {
        return this.type22Products;
    }

    public final List<SmartCardProductType23> getType23Products() {
        return this.type23Products;
    }

    public final void setType22Products(List<SmartCardProductType22> type22Products) {
        this.type22Products = type22Products;
    }

    public final void setType23Products(List<SmartCardProductType23> type23Products) {
        this.type23Products = type23Products;
    }
}
