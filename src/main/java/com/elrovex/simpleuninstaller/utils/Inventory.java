/*
 * Keys owned purchases by SKU, so a repeated SKU replaces the earlier purchase; only code in this
 * package can add one.
 */
package com.elrovex.simpleuninstaller.utils;

import java.util.HashMap;
import java.util.Map;

/** The products the user owns, by SKU. */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
