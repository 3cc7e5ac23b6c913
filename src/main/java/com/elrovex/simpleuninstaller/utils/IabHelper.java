/*
 * Binds to the store's billing service and runs setup, inventory queries and purchases through it.
 * startSetup must run first: its connection callback checks in-app support, then subscription
 * support, and sets mSetupDone. queryInventoryAsync and launchPurchaseFlow check mSetupDone before
 * calling the service and otherwise answer with a not-set-up failure. A purchase leaves through
 * startIntentSenderForResult and returns when the owning activity passes its result to
 * handleActivityResult, which matches it by the stored request code and listener. dispose clears
 * the shared state and unbinds, after which operations fail as not set up.
 */
package com.elrovex.simpleuninstaller.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API 3). Every listener is called later on the main
 * thread; an operation without a working setup reports a failure to its listener.
 */
public class IabHelper {
    /**
     * 0 and 3 are codes the service itself returns; the negative codes are made here for failures
     * on this side of the call.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so each posted callback runs on the main thread whichever thread
     * posts it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * mSetupDone turns true only when in-app billing answered OK; mSubscriptionsSupported then
     * decides whether inventory queries also ask for subscriptions.
     */
    private boolean mSetupDone;
    private boolean mSubscriptionsSupported;
    /**
     * The request code and listener of the purchase in flight, read by handleActivityResult.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** No job needs purchase signatures verified, so the key is not used. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * The result arrives through onServiceConnected, or through a posted failure when binding is
     * refused; until then mSetupDone stays false.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        final String packageName = mContext.getPackageName();
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface can give null, which is reported as billing unavailable instead of
                // being called.
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    // Subscription support is asked only after in-app support answered OK; any
                    // other code leaves setup undone and is passed through in the result, e.g. 3
                    // comes back as code 3 with 'Billing v3 unavailable.'
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS)
                                == BILLING_RESPONSE_RESULT_OK;
                        mSetupDone = true;
                    }
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 unavailable.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused the connection is dropped, so dispose will not unbind it, and
        // the failure is posted so the listener runs after startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The setup check and both queries run when the runnable runs, not when it is
                // posted; the listener always receives an inventory, empty or partly filled after
                // a failure.
                Inventory inventory = new Inventory();
                IabResult result;
                if (!mSetupDone) {
                    result = notSetUp();
                } else {
                    try {
                        int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                        // Subscriptions are queried only after in-app items answered OK and only
                        // if setup found them supported; both fill the same inventory, so an owned
                        // item of either type answers hasPurchase.
                        if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                            response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                        }
                        result = new IabResult(response, "Inventory refresh finished.");
                    } catch (RemoteException | JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                    }
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Returns a non-OK service code unchanged, treats a missing purchase list as a bad response,
     * and turns each JSON entry into a Purchase; a malformed entry throws JSONException, which the
     * caller reports as a bad response.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (purchases == null) return IABHELPER_BAD_RESPONSE;
        for (String json : purchases) {
            inventory.addPurchase(new Purchase(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Buys sku as an in-app item. When setup is missing, the service refuses, or a caught
     * exception occurs, the failure is posted to listener; after a launch the listener waits for
     * handleActivityResult instead.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        if (!mSetupDone) {
            failure = notSetUp();
        } else {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku,
                        ITEM_TYPE_INAPP, extraData);
                int response = getResponseCode(buyIntentBundle);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Stored before the intent starts, so a result for requestCode can find its
                    // listener.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    return;
                }
                failure = new IabResult(response, "Unable to buy item.");
            } catch (RemoteException e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
            } catch (IntentSender.SendIntentException e) {
                // The intent never started, so no result will come back for the stored listener.
                mPurchaseListener = null;
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            }
        }
        postPurchaseFinished(listener, failure, null);
    }

    /** Hands the store's answer to the purchase listener; true when the result was its purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no purchase in flight, leaves the result to the caller's
        // other handling; clearing the listener next makes each purchase answer only once.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Null data counts as a bad response; a bundle without RESPONSE_CODE counts as OK through
        // getResponseCode.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked first and wins over any code. In the failure branch a code still
        // reading OK, as with RESULT_OK and no purchase data, becomes IABHELPER_BAD_RESPONSE so
        // the result cannot report success.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Problem purchasing item.");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        postPurchaseFinished(listener, result, purchase);
        return true;
    }

    public void dispose() {
        // Cleared first so later calls answer not set up; unbinding only a stored connection skips
        // one that bindService refused.
        mSetupDone = false;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private IabResult notSetUp() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
    }

    private void postPurchaseFinished(final OnIabPurchaseFinishedListener listener, final IabResult result,
                                      final Purchase purchase) {
        // Posting keeps the listener from running inside launchPurchaseFlow or
        // handleActivityResult, even for an immediate failure.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** The store has sent the code as an Integer or a Long; no code at all means OK. */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }
}
