/*
 * Sorts raw card products into type 22 and type 23 wrappers by the TYP value of each product's
 * directory entry, and returns both lists in one SmartCardProduct. Products with no directory
 * entry or with any other type are dropped. The lists are fields of the mapper, so a second map
 * call on the same instance appends to the earlier results and returns the same list objects.
 */
package com.sybevik.smartcard;

import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ProductMapper {

    private final ArrayList<SmartCardProductType22> mappedType22Products = new ArrayList<>();
    private final ArrayList<SmartCardProductType23> mappedType23Products = new ArrayList<>();
    private final int TYPE22 = 22;
    private final int TYPE23 = 23;

    public final SmartCardProduct map(List<? extends Product> products) {
        Iterator<? extends Product> iterator = products.iterator();

        while (iterator.hasNext()) {
            Product rawProduct = iterator.next();
            // products that fail to map are skipped
            try {
                DirEntry dirEntry = rawProduct.getDirEntry();

                if (dirEntry == null) continue;

                if (dirEntry.getTYP() == TYPE22) {
                    this.mappedType22Products.add(
                            new SmartCardProductType22(rawProduct, dirEntry));
                } else if (dirEntry.getTYP() == TYPE23) {
                    this.mappedType23Products.add(
                            new SmartCardProductType23(rawProduct, dirEntry));
                }
            } catch (Exception ex) {
            }
        }

        return new SmartCardProduct(this.mappedType22Products, this.mappedType23Products);
    }
}
