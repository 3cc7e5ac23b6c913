package com.elrovex.simpleuninstaller.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** One owned product, read from the purchase data JSON that the billing service returns. */
public class Purchase {
    private final String mSku;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
