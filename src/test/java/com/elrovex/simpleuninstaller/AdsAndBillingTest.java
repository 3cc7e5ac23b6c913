/*
 * Launches MainActivity under Robolectric with billing services registered through Device. It
 * checks that the banner and the remove-ads item follow what is owned, and that a purchase
 * returned through onActivityResult turns both off. It also checks that the first remove tap leads
 * on to uninstall and the first-run offer to a purchase. Analytics events are read back from the
 * log under the FirebaseAnalytics tag.
 */
package com.elrovex.simpleuninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsAndBillingTest {
    @Before
    public void installApp() throws Exception {
        // One user app, so the list has a row to select.
        Device.install("Notes", "com.example.notes", 2000, 1, false);
    }

    private static boolean removeAdsShown(MainActivity activity) {
        return MainActivityTest.menu(activity).findItem(R.id.action_remove_ads).isVisible();
    }

    private static boolean bannerShown(MainActivity activity) {
        return activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unpaidPurchaseFailsAndTheAdsStay() throws Exception {
        Device.registerBillingService(new UnpaidBillingService());
        MainActivity activity = Device.launch().get();
        ShadowLog.clear();
        MainActivityTest.clickMenu(activity, R.id.action_remove_ads);
        // After the clear, get(1) is the second analytics line, expected to record the failed
        // purchase in its item_id.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg.contains("item_id=Failed"));
        assertTrue(removeAdsShown(activity));
        assertTrue(bannerShown(activity));
    }

    @Test
    public void paidPurchaseComesBackThroughOnActivityResultAndStopsAds() throws Exception {
        // Registered with an in-app SKU other than remove_ad_iap, so the test expects ads at
        // launch.
        Device.registerBillingService(new PaidBillingService("inapp", "nothing_owned"));
        MainActivity activity = Device.launch().get();
        assertTrue(bannerShown(activity));
        MainActivityTest.clickMenu(activity, R.id.action_remove_ads);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The request code is fed back unchanged, so the billing helper recognises the result as
        // its purchase's.
        assertEquals(10001, request.requestCode);

        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_ad_iap\"}");
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        // Idling runs the purchase callback, which handleActivityResult posts rather than calls.
        Device.idle();
        assertFalse(removeAdsShown(activity));
        assertFalse(bannerShown(activity));
    }

    @Test
    public void startUpLoadsAdsUnlessAProductOrSubscriptionIsOwned() throws Exception {
        // No billing service is registered here, and the test expects ads and the remove-ads item
        // both shown.
        MainActivity noStore = Device.launch().get();
        assertTrue(bannerShown(noStore));
        assertTrue(removeAdsShown(noStore));

        Device.registerBillingService(new PaidBillingService("inapp", "remove_ad_iap"));
        MainActivity product = Device.launch().get();
        assertFalse(bannerShown(product));
        assertFalse(removeAdsShown(product));

        // Owning only a subscription must hide the ads too, which needs the inventory query to
        // read subscriptions as well as in-app items.
        Device.registerBillingService(new PaidBillingService("subs", "remove_ad_sub"));
        MainActivity subscription = Device.launch().get();
        assertFalse(bannerShown(subscription));
        assertFalse(removeAdsShown(subscription));
    }

    @Test
    public void firstRemoveTapShowsTheInterstitialAndTheUninstallRunsWhenItCloses() throws Exception {
        MainActivity activity = Device.launch().get();
        MainActivityTest.select(activity, 0);
        activity.findViewById(R.id.menu_remove).performClick();
        // Nothing starts on the tap itself; the last analytics line records the interstitial
        // opening, and idling afterwards lets the uninstall prompt start.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 1)
                .msg.contains("item_id=Opened"));

        Device.idle();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void firstRunOfferStartsThePurchaseWhenItsFlagIsSet() throws Exception {
        Device.registerBillingService(new PaidBillingService("inapp", "nothing_owned"));
        // Setting my_first_time to true before launch makes the offer the first dialog shown; its
        // positive button is expected to begin the purchase flow.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("SimpleUninstallerPrefs", 0).edit().putBoolean("my_first_time", true).commit();
        MainActivity activity = Device.launch().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
