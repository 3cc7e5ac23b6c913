/*
 * Answers the app's billing calls inside the test process. Billing is reported as supported,
 * getPurchases lists the one owned product only for its own type, and getBuyIntent returns a
 * pending intent for the buy screen.
 */
package com.elrovex.simpleuninstaller;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A test's billing service on which one product of one type is owned and a buy goes ahead. */
class PaidBillingService extends IInAppBillingService.Stub {
    private final String ownedType;
    private final String ownedSku;

    PaidBillingService(String ownedType, String ownedSku) {
        this.ownedType = ownedType;
        this.ownedSku = ownedSku;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Returns 0 for every version, package and type; UnpaidBillingService names this same code
        // RESULT_OK.
        return 0;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> owned = new ArrayList<String>();
        // Any other type gets an empty list, and a null type throws here. For example, sku "pro"
        // gives {"productId":"pro"}.
        if (type.equals(ownedType)) owned.add("{\"productId\":\"" + ownedSku + "\"}");
        Bundle bundle = new Bundle();
        // No RESPONSE_CODE is put, so Bundle.getInt on that key returns its default of 0; the same
        // holds for the buy bundle.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        // The intent's action is "buy " plus the sku, so "pro" gives "buy pro".
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }
}
