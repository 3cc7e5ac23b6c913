/*
 * Drives MainActivity under Robolectric with three apps installed by Device, one of them a system
 * app. It checks listing, sorting, search, selection, removal and each menu action by the intents,
 * toasts, dialogs and analytics log lines they produce. The static helpers names, menu, clickMenu
 * and select are shared with AdsAndBillingTest. clickMenu and select idle the main looper after
 * acting, so posted work has run before any assertion.
 */
package com.elrovex.simpleuninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void installApps() throws Exception {
        // 2000 and 5000 bytes, installed one and three days ago, give size and date sorting a
        // clear order; the system app is expected in the list only on a rooted device.
        Device.install("beta notes", "com.example.notes", 2000, 1, false);
        Device.install("Alpha Camera", "com.example.camera", 5000, 3, false);
        Device.install("System UI", "com.android.systemui", 9000, 2, true);
    }

    private void launch() throws Exception {
        activity = Device.launch().get();
    }

    /**
     * Builds each row's view from the adapter, so every row counts whether on screen or not, and
     * drops the app's own entry so only the installed apps are compared.
     */
    static List<String> names(MainActivity activity) {
        ListView list = Device.list(activity);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.apkName)).getText().toString());
        }
        names.remove("Simple Uninstaller");
        return names;
    }

    /**
     * The options menu lives on the toolbar with id action_bar.
     */
    static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /**
     * Runs the item as a tap would, then idles so whatever the action posted has run.
     */
    static void clickMenu(MainActivity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        Device.idle();
    }

    /**
     * Clicks the list's child view at position, so the row must already be laid out on screen.
     */
    static void select(MainActivity activity, int position) {
        ListView list = Device.list(activity);
        list.performItemClick(list.getChildAt(position), position, position);
        Device.idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsUserAppsWithSizeAndDateOnceLoaded() throws Exception {
        launch();
        assertEquals(Arrays.asList("Alpha Camera", "beta notes"), names(activity));
        ListView list = Device.list(activity);
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is beta notes at 2000 bytes: 2000 is at least 1000, exp is 1, and 2000 / 1000
        // gives '2.0 kB', so sizes use the SI form of humanReadableByteCount.
        assertEquals("2.0 kB", ((TextView) row.findViewById(R.id.apkSize)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.apkDate)).getText().toString().isEmpty());
        assertTrue(menu(activity).findItem(R.id.action_search).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
    }

    @Test
    public void sortButtonsSortReverseAndAreAppliedOnTheNextLoad() throws Exception {
        launch();
        // Camera (5000) is ahead of notes (2000) after the first size tap and the second reverses
        // it; the date sort puts notes, installed a day ago, first, and two alphabetical taps
        // leave reverse name order.
        activity.findViewById(R.id.sort_size).performClick();
        assertEquals(Arrays.asList("Alpha Camera", "beta notes"), names(activity));
        activity.findViewById(R.id.sort_size).performClick();
        assertEquals(Arrays.asList("beta notes", "Alpha Camera"), names(activity));
        activity.findViewById(R.id.sort_date).performClick();
        assertEquals(Arrays.asList("beta notes", "Alpha Camera"), names(activity));
        activity.findViewById(R.id.sort_alpha).performClick();
        activity.findViewById(R.id.sort_alpha).performClick();
        assertEquals(Arrays.asList("beta notes", "Alpha Camera"), names(activity));

        // A fresh launch loads again, so seeing the same order shows the last sort was kept.
        launch();
        assertEquals(Arrays.asList("beta notes", "Alpha Camera"), names(activity));
    }

    @Test
    public void searchFiltersByPartOfTheNameAndEmptyOrClosedShowsAll() throws Exception {
        launch();
        clickMenu(activity, R.id.action_search);
        TextView query = (TextView) activity.findViewById(R.id.search_src_text);
        // 'CAM' matches 'Alpha Camera', so matching ignores case; the filter publishes later,
        // hence the wait.
        query.setText("CAM");
        waitForRows(1);
        assertEquals(Arrays.asList("Alpha Camera"), names(activity));
        // An empty query shows both rows at once, without waiting.
        query.setText("");
        assertEquals(2, names(activity).size());

        query.setText("notes");
        waitForRows(1);
        assertEquals(Arrays.asList("beta notes"), names(activity));
        // Closing the search view also brings every row back.
        menu(activity).findItem(R.id.action_search).collapseActionView();
        assertEquals(2, names(activity).size());
    }

    /** The list's filter runs on a thread of its own and publishes on the main thread. */
    private void waitForRows(int count) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart, about two seconds, idling each time so a published
        // result reaches the list; it returns quietly if the count never comes, leaving the next
        // assertion to fail.
        for (int i = 0; i < 200 && names(activity).size() != count; i++) {
            Thread.sleep(10);
            Device.idle();
        }
    }

    @Test
    public void tappingARowOpensTheSelectionBarWithCountAndSize() throws Exception {
        launch();
        select(activity, 0);
        select(activity, 1);
        ActionBarContextView bar = (ActionBarContextView) activity.findViewById(R.id.action_context_bar);
        // Both rows together: 2000 + 5000 = 7000 bytes, shown as 7.0 kB.
        assertEquals("2 Selected (7.0 kB)", bar.getTitle().toString());
    }

    @Test
    public void removeStartsOneUninstallPromptPerCheckedAppThenClosesTheBar() throws Exception {
        // An owned remove_ad_iap lets the test expect uninstall prompts right after the tap, with
        // no interstitial first.
        Device.registerBillingService(new PaidBillingService("inapp", "remove_ad_iap"));
        launch();
        select(activity, 0);
        select(activity, 1);
        activity.findViewById(R.id.menu_remove).performClick();
        Device.idle();
        List<Uri> uninstalled = new ArrayList<Uri>();
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.getAction());
            uninstalled.add(intent.getData());
        }
        // Started from the highest position down; Robolectric hands the last one started first.
        assertEquals(Arrays.asList(Uri.parse("package:com.example.camera"), Uri.parse("package:com.example.notes")), uninstalled);
        // Removing clears every checked row, which closes the selection bar.
        assertEquals(0, Device.list(activity).getCheckedItemCount());
    }

    @Test
    public void rootedDeviceListsSystemAppsWarnsAndRemovesThroughRoot() throws Exception {
        // A test-keys tag makes isDeviceRooted true, so the system app is listed and the rooted
        // warning shows; the finally block resets TAGS so later tests see an unrooted build.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        try {
            launch();
            assertEquals(Arrays.asList("Alpha Camera", "beta notes", "System UI"), names(activity));
            TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
            assertEquals("You are Rooted", title.getText().toString());

            // Position 2 is System UI; on a rooted device removal is expected to go through root,
            // so no uninstall intent starts, and the selection still clears.
            select(activity, 2);
            activity.findViewById(R.id.menu_remove).performClick();
            Device.idle();
            assertNull(nextStarted());
            assertEquals(0, Device.list(activity).getCheckedItemCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", "robolectric");
        }
    }

    @Test
    public void removedPackageDropsOutOfTheList() throws Exception {
        // The controller is kept so pause, resume and destroy can be driven by hand.
        ActivityController<MainActivity> controller = Device.launch();
        activity = controller.get();
        // The system uninstall dialog pauses the screen while the package goes.
        controller.pause();
        // Sent while paused; after resume the notes row is expected gone, with one
        // UninstallReceiver registered until destroy unregisters it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        controller.resume();
        Device.idle();
        assertEquals(Arrays.asList("Alpha Camera"), names(activity));
        assertEquals(1, uninstallReceivers());
        controller.pause().stop().destroy();
        assertEquals(0, uninstallReceivers());
    }

    /**
     * Counts registrations of that receiver class, so a second registration left in place would
     * give 2.
     */
    private static int uninstallReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof MainActivity.UninstallReceiver) count++;
        }
        return count;
    }

    @Test
    public void refreshReloadsTheList() throws Exception {
        launch();
        // Installed after the first load, so Zebra shows only if the refresh loads again;
        // finishLoading runs the background load the refresh started.
        Device.install("Zebra", "com.example.zebra", 100, 1, false);
        clickMenu(activity, R.id.action_refresh);
        Device.finishLoading();
        assertEquals(Arrays.asList("Alpha Camera", "beta notes", "Zebra"), names(activity));
    }

    @Test
    public void nightModeSwitchesThemeAcrossTheRecreate() throws Exception {
        ActivityController<MainActivity> controller = Device.launch();
        // The item's title names the mode a tap switches to: 'Night Mode' before, 'Day Mode'
        // after, along with the dark theme.
        assertEquals("Night Mode", menu(controller.get()).findItem(R.id.action_night).getTitle().toString());
        clickMenu(controller.get(), R.id.action_night);
        Device.finishLoading();
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(controller.get()).callGetThemeResId());
        assertEquals("Day Mode", menu(controller.get()).findItem(R.id.action_night).getTitle().toString());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        launch();
        clickMenu(activity, R.id.action_rate);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The market URI carries the app's own package as id.
        assertEquals(Uri.parse("market://details?id=com.elrovex.simpleuninstaller"), intent.getData());
    }

    @Test
    public void helpShowsTwoToasts() throws Exception {
        launch();
        clickMenu(activity, R.id.action_help);
        // Two toasts in total, one of them helptext2.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.helptext2)));
    }

    @Test
    public void feedbackOpensAnEmailChooserOrSaysThereIsNoClient() throws Exception {
        launch();
        clickMenu(activity, R.id.action_feedback);
        // The chooser wraps the email in EXTRA_INTENT; with checkActivities(true) Robolectric
        // refuses intents no activity can take, and the activity is expected to show noclients
        // instead.
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals(activity.getString(R.string.app_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickMenu(activity, R.id.action_feedback);
        assertEquals(activity.getString(R.string.noclients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheAppNameAndStoreLink() throws Exception {
        launch();
        clickMenu(activity, R.id.action_share);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Simple Uninstaller", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.elrovex.simpleuninstaller"));
    }

    @Test
    public void menuActionsReachTheAnalyticsLog() throws Exception {
        launch();
        ShadowLog.clear();
        clickMenu(activity, R.id.action_rate);
        // The first line after the clear starts with the event name select_content and carries the
        // tapped item's id name as item_id.
        assertEquals("select_content", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.split(" ")[0]);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("item_id=action_rate"));
    }

    @Test
    public void ratePromptShowsAfterFourDaysAndTwoLaunchesWithFeedbackToTheAppAddress() throws Exception {
        launch();
        assertNull(activity.getFragmentManager().findFragmentByTag("custom-dialog"));
        // No prompt on the first launch; back-dating first_launch by four days and launching again
        // makes this the second launch past four days, when the prompt appears under its fragment
        // tag.
        RuntimeEnvironment.getApplication().getSharedPreferences("rate_me_timer", 0).edit()
                .putLong("first_launch", System.currentTimeMillis() - 4 * Device.DAY).commit();
        launch();
        // The prompt's negative button is expected to open an email to app_email through a mailto
        // URI.
        DialogFragment rate = (DialogFragment) activity.getFragmentManager().findFragmentByTag("custom-dialog");
        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:" + activity.getString(R.string.app_email)), email.getData());
    }

    @Test
    public void isPackageExistedAsksThePackageManager() throws Exception {
        launch();
        // True for an installed package, false for one never installed.
        assertTrue(activity.isPackageExisted("com.example.notes"));
        assertFalse(activity.isPackageExisted("com.example.missing"));
    }
}
