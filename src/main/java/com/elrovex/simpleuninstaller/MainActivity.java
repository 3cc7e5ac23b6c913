/*
 * Lists installed apps in a searchable, sortable list and lets the user select several and
 * uninstall them, while showing banner and interstitial ads unless an ad-removal purchase is
 * found. onCreate wires the interstitial, the billing helper and its inventory query, the sort
 * buttons and the multi-select list, then starts LoadApplications, which builds an ApkAdapter off
 * the UI thread from getInstalledApps and attaches it in onPostExecute. The remove action first
 * shows the interstitial when ads are on; closing the ad sets mSkip and triggers the remove action
 * again, so the deletion then goes ahead. Each selected app is removed either by
 * AppUtils.RootDelete or through the system uninstall screen, and UninstallReceiver drops every
 * removed package from the adapter. removeAds, isRooted and mThemeId are shared by the menu
 * callbacks, the billing listeners and the theme toggle.
 */
package com.elrovex.simpleuninstaller;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidsx.rateme.OnRatingListener;
import com.androidsx.rateme.RateMeDialog;
import com.androidsx.rateme.RateMeDialogTimer;
import com.elrovex.simpleuninstaller.adapters.ApkAdapter;
import com.elrovex.simpleuninstaller.models.ApkModel;
import com.elrovex.simpleuninstaller.models.SortCategory;
import com.elrovex.simpleuninstaller.utils.AppUtils;
import com.elrovex.simpleuninstaller.utils.IabHelper;
import com.elrovex.simpleuninstaller.utils.IabResult;
import com.elrovex.simpleuninstaller.utils.Inventory;
import com.elrovex.simpleuninstaller.utils.Purchase;
import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.rey.material.widget.ProgressView;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Tracks whether the light theme is active; it is set together with mThemeId in the night-mode
     * action.
     */
    private boolean isDay = true;
    private List<ApkModel> mModelsFiltered;
    private SearchView mSearchView;
    private MenuItem mSearchItem;
    private MenuItem mRemoveAds;
    private MenuItem mDeleteItem;
    /**
     * Assigned only in LoadApplications.onPostExecute; the sort, search, selection and receiver
     * callbacks all work through whichever adapter was attached last.
     */
    private ApkAdapter mAdapter;
    private ListView userAppsListView;
    private ProgressView progressIndicator;
    private FloatingActionMenu sortMenu;
    private FloatingActionButton sortAlphaFab;
    private FloatingActionButton sortDataFab;
    private FloatingActionButton sortSizeFab;

    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Theme resource in use. It is saved in onSaveInstanceState and applied before super.onCreate
     * on recreation, which is how the night-mode toggle survives recreate().
     */
    private int mThemeId = R.style.AppTheme_Light;
    /**
     * Set when the interstitial closes, so that the remove action it triggers goes straight to
     * deletion; it is cleared as soon as that deletion starts.
     */
    private boolean mSkip = false;

    /**
     * Product ids checked against the billing inventory, where owning either one counts as ad
     * removal; the purchase buttons launch only IAP_SKU.
     */
    private static String IAP_SKU = "remove_ad_iap";
    private static String SUB_SKU = "remove_ad_sub";
    IabHelper mHelper;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    private static String PREFS_NAME = "SimpleUninstallerPrefs";
    /**
     * Created and registered on the first onResume and unregistered in onDestroy; null means it is
     * not registered.
     */
    private UninstallReceiver receiver;

    /**
     * Becomes true once the inventory or a finished purchase shows ad removal. It suppresses the
     * interstitial before deletion and hides the remove-ads menu item.
     */
    boolean removeAds = false;
    /**
     * Refreshed on every onResume. It decides whether system packages are listed and whether
     * deletion runs through RootDelete instead of the system uninstall screen.
     */
    boolean isRooted = false;

    /**
     * Builds one ApkModel per installed application and skips system packages unless the device is
     * rooted. Each lookup that fails falls back for that field only, so a package with broken
     * metadata still gets an entry and the list is not aborted.
     */
    private ArrayList<ApkModel> getInstalledApps(boolean getSysPackages) {
        ArrayList<ApkModel> res = new ArrayList<ApkModel>();
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo p : packs) {
            if (!isSystemPackage(p) || isRooted) {
                ApkModel newInfo = new ApkModel();

                try {
                    // loadLabel can throw for a broken package; the package name is then used as
                    // the display name and the error is reported.
                    newInfo.Appname = p.loadLabel(getPackageManager()).toString();
                } catch (Exception e) {
                    newInfo.Appname = p.packageName;
                    FirebaseCrash.report(e);
                }

                newInfo.PackageName = p.packageName;
                try {
                    // Confirms the package is still installed before sizing it. If it was removed
                    // in the meantime, the NameNotFoundException branch marks the size Unknown and
                    // leaves ByteSize unset.
                    getPackageManager().getApplicationInfo(p.packageName, 0);
                    File f = new File(p.publicSourceDir);
                    // Size is the length of the public APK file only. The formatted string is for
                    // display, and ByteSize keeps the raw byte count.
                    newInfo.AppSize = AppUtils.humanReadableByteCount(f.length(), true);
                    newInfo.ByteSize = f.length();
                } catch (PackageManager.NameNotFoundException e) {
                    newInfo.AppSize = "Unknown";
                    FirebaseCrash.report(e);
                }

                newInfo.Icon = p.loadIcon(getPackageManager());
                try {
                    // firstInstallTime is in epoch milliseconds; if the package info can't be
                    // read, InstallDate is left unset.
                    PackageInfo packageInfo = pm.getPackageInfo(p.packageName, 0);
                    newInfo.InstallDate = new Date(packageInfo.firstInstallTime);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
                res.add(newInfo);
            }
        }
        return res;
    }

    /**
     * Loads the first interstitial and the banner. It is called only when the inventory query
     * fails or shows no ad-removal purchase, and the banner is made visible only in its
     * onAdLoaded.
     */
    private void initiateAds() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);

        mAdView = (AdView) findViewById(R.id.adView);
        // Banner events are only logged to analytics, except onAdLoaded, which also shows the
        // view.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad Failed", "Closed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad Failed", String.valueOf(errorCode));
            }

            @Override
            public void onAdLeftApplication() {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad", "Left");
            }

            @Override
            public void onAdOpened() {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad", "Opened");
            }

            @Override
            public void onAdLoaded() {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad", "Loaded");
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        AdRequest bannerAdRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(bannerAdRequest);
    }

    /**
     * Loads the app list off the UI thread. onPreExecute starts the spinner and hides the sort
     * button, and onPostExecute attaches the new adapter and reveals search and sort. It is
     * started from onCreate and from the refresh action.
     */
    private class LoadApplications extends AsyncTask<Void, Void, ApkAdapter> {
        @Override
        protected ApkAdapter doInBackground(Void... params) {
            // A new adapter on each run, which is how the refresh action reloads the list.
            return new ApkAdapter(MainActivity.this, R.layout.apk_list_item, getInstalledApps(isRooted));
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ApkAdapter result) {
            // Every UI step is wrapped, so a failure is reported to crash reporting instead of
            // crashing the activity; the steps after the failing one are skipped.
            try {
                // mAdapter is replaced here, on the UI thread, as the list gets the new adapter.
                mAdapter = result;
                userAppsListView.setAdapter(mAdapter);
                mAdapter.setFilter();
                progressIndicator.stop();
                // mSearchItem and mSearchView come from onCreateOptionsMenu, so this step depends
                // on the options menu having been created.
                mSearchItem.setVisible(true);
                mSearchView.setVisibility(View.VISIBLE);
                sortMenu.setVisibility(View.VISIBLE);
                sortMenu.showMenuButton(true);
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // The first-time flag is read with a default of false and written back as false
                // once the ad-removal dialog has been shown.
                boolean isFirstTime = settings.getBoolean("my_first_time", false);
                if (isFirstTime) {
                    showAdRemovalDialog();
                    settings.edit().putBoolean("my_first_time", false).commit();
                }
                // Called after every load, so a rooted device sees the warning again on each
                // refresh.
                showRootDangerDialog();

            } catch (Exception e) {
                FirebaseCrash.report(e);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressIndicator.start();
            sortMenu.hideMenuButton(true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the application flags.
     */
    private boolean isSystemPackage(ApplicationInfo pkgInfo) {
        return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Offers the one-time product. 10001 is the request code that returns through onActivityResult
     * to mHelper.handleActivityResult, and the outcome arrives in mPurchaseFinishedListener.
     */
    private void showAdRemovalDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                MainActivity.this);
        alertDialog.setMessage("You spoke, I listened. You can now remove ads for a fee of 2 USD.")
                .setTitle("How would you like to remove ads?");

        alertDialog.setPositiveButton("Remove Ads",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.SelectContent(mFirebaseAnalytics, "Button", "Purchase");
                        mHelper.launchPurchaseFlow(
                                MainActivity.this,
                                IAP_SKU,
                                10001,
                                mPurchaseFinishedListener,
                                "");
                        dialog.dismiss();
                    }
                });

        alertDialog.setNegativeButton("Show Ads",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.SelectContent(mFirebaseAnalytics, "Button", "Show Ads");
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private void showCustomRateMeDialog() {
        // Shows the dialog with changed icon.
        new RateMeDialog.Builder(getPackageName(), getString(R.string.app_name))
                .setHeaderBackgroundColor(getResources().getColor(R.color.primary))
                .setBodyBackgroundColor(getResources().getColor(R.color.primary_material_light))
                .setBodyTextColor(getResources().getColor(R.color.grey_900))
                .enableFeedbackByEmail(getString(R.string.app_email))
                .showAppIcon(R.mipmap.ic_launcher)
                .setShowShareButton(true)
                .setDefaultNumberOfStars(5)
                .setRateButtonBackgroundColor(getResources().getColor(R.color.primary))
                .setRateButtonPressedBackgroundColor(getResources().getColor(R.color.primary_dark))
                .setOnRatingListener(new OnRatingListener() {
                    // OnRatingListener is Parcelable, hence the empty describeContents and
                    // writeToParcel overrides; the rating itself is ignored.
                    @Override
                    public void onRating(RatingAction action, float rating) {

                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                    }
                })
                .build()
                .show(getFragmentManager(), "custom-dialog");
    }

    private void showPlainRateMeDialog() {
        // Shows the default dialog with no changes.
        new RateMeDialog.Builder(getPackageName(), getString(R.string.app_name)).build()
                .show(getFragmentManager(), "plain-dialog");
    }

    /**
     * Warns only on rooted devices, because there deletion goes through RootDelete and no system
     * uninstall prompt appears.
     */
    private void showRootDangerDialog() {
        if (AppUtils.isDeviceRooted()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                    MainActivity.this);
            alertDialog.setMessage("You will be able to delete multiple apps without being prompted. Please use caution when deleting system apps.\n\nIf you love the app please consider leaving a review or feedback. Enjoy!")
                    .setTitle("You are Rooted");

            alertDialog.setPositiveButton("GOT IT",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

    /**
     * Runs after a successful purchase. It sets removeAds so the remove action skips the
     * interstitial, hides the menu entry and destroys the banner, so it expects mRemoveAds and
     * mAdView to exist already.
     */
    private void stopAds() {
        removeAds = true;
        mRemoveAds.setVisible(false);
        mAdView.destroy();
        mAdView.setVisibility(View.GONE);
    }

    /**
     * Submit is not handled; returning false keeps the SearchView's default behaviour, and
     * filtering happens in onQueryTextChange instead.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Returns whether the package manager knows the package, treating NameNotFoundException as
     * absent.
     */
    public boolean isPackageExisted(String targetPackage) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Purchase flows return here. mHelper sees the result first, and only results it doesn't
     * handle go on to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MainActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("MainActivity", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Billing and ad setup come first, and the saved theme is applied before super.onCreate and
     * setContentView so that the layout inflates with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.delete_interstitial_ad_unit_id));
        // The interstitial sits between the remove action and the actual deletion; its callbacks
        // keep an ad loaded for the next time.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad-Interstitial", "Closed");
                // mSkip lets the remove action that is triggered next get past the interstitial
                // check, and a fresh ad is requested for the next deletion.
                mSkip = true;
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mInterstitialAd.loadAd(adRequest);
                // Triggers the remove action again so the deletion the ad interrupted goes ahead.
                findViewById(R.id.menu_remove).callOnClick();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad-Int Failed", String.valueOf(errorCode));
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                // Each load failure immediately requests another ad.
                mInterstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdLeftApplication() {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad-Interstitial", "Left");
            }

            @Override
            public void onAdOpened() {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad-Interstitial", "Opened");
            }

            @Override
            public void onAdLoaded() {
                AppUtils.SelectContent(mFirebaseAnalytics, "Ad-Interstitial", "Loaded");
            }
        });

        mHelper = new IabHelper(this, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgny8avgB8OHMegm1MmnUi4axpg+3honecp3Kp9Vo6V61hOyjgPqMU3tmQC5tmS+asmpQ+hUjpYkRVNanrwBrXa59pCzVUaYkOz2hQywjJLzx1cIvX1S+Ydzv2dDk9sdgFBbdOzGqoef3l//2IAwxYkFFF994IJvHNb/0/w/uw4AhjO0LdopDaNxYLkom9toiahyF0c8GGLkacsRGFSupgUKzDfylS+A57drsvaF/hBcrDpnS8r+C49mIhLQXDuu6Jq6r3/akzv+8lIK1InA2evqfxkQC1c+zbVEtjG2nitujHUtKShzBZPPN/kszWXGWR9wMPxGcdR39XVFja8kc9wIDAQAB");

        // Decides between ads and no ads. A failed query shows ads, while a successful one hides
        // them if either SKU is owned and shows them otherwise.
        final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    AppUtils.SelectContent(mFirebaseAnalytics, "QueryInventoryFinished", "Failed");
                    initiateAds();
                } else {
                    removeAds = (inventory.hasPurchase(IAP_SKU) || inventory.hasPurchase(SUB_SKU));
                    if (removeAds) {
                        AppUtils.SelectContent(mFirebaseAnalytics, "QueryInventoryFinished", "HasPurchased");
                        // The menu may not exist yet; onPrepareOptionsMenu hides the item now that
                        // removeAds is set.
                        supportInvalidateOptionsMenu();
                    } else {
                        initiateAds();
                    }
                }
            }
        };

        // The inventory query is requested whether setup succeeded or not; a setup failure is only
        // logged.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("MainActivity", "Problem setting up In-app Billing: " + result);
                    AppUtils.SelectContent(mFirebaseAnalytics, "Problem setting up In-app Billing", result.getMessage());
                }
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        // Called when launchPurchaseFlow completes. On failure nothing changes; buying either SKU
        // stops the ads.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    Log.d("MainActivity", "Error purchasing: " + result);
                    AppUtils.SelectContent(mFirebaseAnalytics, "PurchaseFinished", "Failed: " + result.getMessage());
                    return;
                } else if (purchase.getSku().equals(IAP_SKU)) {
                    AppUtils.SelectContent(mFirebaseAnalytics, "PurchaseFinished", "Purchased: " + IAP_SKU);
                    stopAds();
                } else if (purchase.getSku().equals(SUB_SKU)) {
                    AppUtils.SelectContent(mFirebaseAnalytics, "PurchaseFinished", "Purchased: " + SUB_SKU);
                    stopAds();
                }
            }
        };

        // -1 marks that no theme was saved. onSaveInstanceState always stores mThemeId, so after
        // recreate() the toggled theme is restored here.
        if (savedInstanceState != null && savedInstanceState.getInt("theme", -1) != -1) {
            mThemeId = savedInstanceState.getInt("theme");
            setTheme(mThemeId);
        }
        super.onCreate(savedInstanceState);

        // The rate-me timer records this launch before shouldShowRateDialog decides whether to
        // prompt.
        RateMeDialogTimer.onStart(this);
        if (RateMeDialogTimer.shouldShowRateDialog(this, 4, 2)) {
            showCustomRateMeDialog();
        }

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        // All three sort buttons share this listener and branch on the view id. Each one sorts the
        // current adapter in place with false as the second argument and then closes the floating
        // menu.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.sort_alpha:
                        mAdapter.CustomSort(SortCategory.ALPHABETICAL, false);
                        sortMenu.close(true);
                        AppUtils.SelectContent(mFirebaseAnalytics, "Sort", "Alpha");
                        break;
                    case R.id.sort_date:
                        mAdapter.CustomSort(SortCategory.DATE, false);
                        sortMenu.close(true);
                        AppUtils.SelectContent(mFirebaseAnalytics, "Sort", "Date");
                        break;
                    case R.id.sort_size:
                        mAdapter.CustomSort(SortCategory.SIZE, false);
                        sortMenu.close(true);
                        AppUtils.SelectContent(mFirebaseAnalytics, "Sort", "Size");
                        break;
                }
            }
        };

        progressIndicator = (ProgressView) findViewById(R.id.progressIndicator);

        sortMenu = (FloatingActionMenu) findViewById(R.id.menu);

        sortAlphaFab = (FloatingActionButton) findViewById(R.id.sort_alpha);
        sortDataFab = (FloatingActionButton) findViewById(R.id.sort_date);
        sortSizeFab = (FloatingActionButton) findViewById(R.id.sort_size);

        sortAlphaFab.setOnClickListener(clickListener);
        sortDataFab.setOnClickListener(clickListener);
        sortSizeFab.setOnClickListener(clickListener);
        sortMenu.setClosedOnTouchOutside(true);

        userAppsListView = (ListView) findViewById(R.id.userAppsListView);
        // The load runs asynchronously, so the list has no adapter until onPostExecute; the
        // listeners set below reach the data through mAdapter.
        new LoadApplications().execute();
        // MULTIPLE_MODAL starts the contextual action mode on the first checked row, which the
        // listener below handles.
        userAppsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        userAppsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap checks the row, so selection starts without a long press.
                userAppsListView.setItemChecked(position, true);
            }
        });
        userAppsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The adapter keeps its own selection alongside the ListView's checked state. It
                // is flipped on each change, and the title shows the checked count with the
                // adapter's size sum.
                mAdapter.toggleSelection(position);
                mode.setTitle(userAppsListView.getCheckedItemCount() + " Selected (" + mAdapter.getSelectedSizeSum() + ")");
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_remove:

                        // The interstitial gates deletion: when ads are on, an ad is loaded and
                        // this is not the repeat after closing it, the ad is shown and deletion
                        // waits for onAdClosed.
                        if (!removeAds && mInterstitialAd.isLoaded() && !mSkip) {
                            mInterstitialAd.show();
                            return true;
                        }
                        // Reset here so that the next remove action shows an ad again.
                        mSkip = false;

                        SparseBooleanArray selected = mAdapter
                                .getSelectedIds();
                        // Walks the selection from the last entry back; keys are adapter
                        // positions, and only entries whose value is true are deleted.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                ApkModel selectedItem = mAdapter
                                        .getItem(selected.keyAt(i));

                                // Rooted devices delete directly; otherwise each selected app
                                // opens its own system uninstall screen, one intent per package.
                                if (isRooted) {
                                    AppUtils.RootDelete(selectedItem.PackageName);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                                    intent.setData(Uri.parse("package:" + selectedItem.PackageName));
                                    startActivity(intent);
                                }
                            }
                        }
                        //Close CAB;
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate CAB menu and get reference to delete item;
                mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
                sortMenu.hideMenuButton(true);
                mDeleteItem = menu.findItem(R.id.menu_remove);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's selection whenever the mode ends, whether through
                // mode.finish() above or by the user.
                mAdapter.removeSelection();
                sortMenu.showMenuButton(true);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the action menu needs no update after it is created.
                return false;
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Stores the menu items that LoadApplications.onPostExecute, stopAds and onPrepareOptionsMenu
     * rely on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        mSearchItem = menu.findItem(R.id.action_search);
        mRemoveAds = menu.findItem(R.id.action_remove_ads);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        mSearchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Collapsing the search view restores the full list and brings back the sort
                // button that was hidden on expand.
                mAdapter.clearFilter();
                sortMenu.showMenuButton(true);
                return true;
            }

            // Do something when expanded
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                sortMenu.hideMenuButton(true);
                return true;
            }
        });

        return true;
    }

    /**
     * Releases the banner, the billing connection and the receiver, then drops the references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) mAdView.destroy();
        if (mHelper != null) mHelper.dispose();
        // receiver is non-null only after onResume has registered it, so unregistering here
        // matches that registration.
        if (receiver != null) unregisterReceiver(receiver);
        mHelper = null;
        mAdView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_rate:
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("market://details?id=com.elrovex.simpleuninstaller"));
                startActivity(rateIntent);
                AppUtils.SelectContent(mFirebaseAnalytics, "Button", "action_rate");
                return true;

            // This always launches the one-time product, never the subscription.
            case R.id.action_remove_ads:
                AppUtils.SelectContent(mFirebaseAnalytics, "Button", "action_remove_ads");
                mHelper.launchPurchaseFlow(MainActivity.this, IAP_SKU, 10001, mPurchaseFinishedListener, "");
                return true;

            case R.id.action_help:
                Toast.makeText(this, R.string.helptext1, Toast.LENGTH_LONG).show();
                Toast.makeText(this, R.string.helptext2, Toast.LENGTH_LONG).show();
                AppUtils.SelectContent(mFirebaseAnalytics, "Button", "action_help");
                return true;

            // Builds a fresh adapter; the current one stays in place until onPostExecute replaces
            // it.
            case R.id.action_refresh:
                new LoadApplications().execute();
                AppUtils.SelectContent(mFirebaseAnalytics, "Button", "action_refresh");
                return true;

            case R.id.action_feedback:
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                String aEmailList[] = {getResources().getString(R.string.app_email)};
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.please_leave_feedback));
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_send)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.noclients, Toast.LENGTH_SHORT).show();
                    FirebaseCrash.report(ex);
                }
                AppUtils.SelectContent(mFirebaseAnalytics, "Button", "action_feedback");
                return true;

            case R.id.action_share:
                try {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.subject) + "https://play.google.com/store/apps/details?id=com.elrovex.simpleuninstaller \n\n");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
                    AppUtils.SelectContent(mFirebaseAnalytics, "Button", "action_share");
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }
                return true;
            // Flips the theme id, for example from AppTheme_Light to AppTheme_Dark. recreate()
            // then saves it in onSaveInstanceState, and onCreate reapplies it before inflating the
            // layout.
            case R.id.action_night:
                if (mThemeId == R.style.AppTheme_Light) {
                    setTheme(R.style.AppTheme_Dark);
                    mThemeId = R.style.AppTheme_Dark;
                    isDay = false;
                } else {
                    setTheme(R.style.AppTheme_Light);
                    mThemeId = R.style.AppTheme_Light;
                    isDay = true;
                }
                recreate();
                return true;
            case R.id.action_search:
                // Expands the search view so that typing can start at once.
                mSearchView.setIconified(false);
                return true;

        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs before the menu is shown and again after supportInvalidateOptionsMenu. It hides
     * remove-ads once removeAds is set and labels the toggle with the theme it would switch to.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (removeAds) {
            mRemoveAds.setVisible(false);
        }
        if (mThemeId == R.style.AppTheme_Light) {
            menu.findItem(R.id.action_night).setTitle("Night Mode");
        } else {
            menu.findItem(R.id.action_night).setTitle("Day Mode");
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text restores the full list. Any other text goes through the adapter's Filter,
        // which filters asynchronously and publishes its results afterwards.
        if (newText.isEmpty()) {
            mAdapter.clearFilter();
        } else {
            mAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Matches package removals with the package scheme, so the removed package name arrives as
        // the scheme-specific part of the data URI.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addDataScheme("package");
        AppUtils.AppOpenEvent(mFirebaseAnalytics);
        // Re-checked on every resume, so the listing and deletion mode follow the current root
        // state.
        isRooted = AppUtils.isDeviceRooted();
        // Registered on the first resume only and unregistered in onDestroy, so a removal made
        // while the system uninstall dialog covers the screen still reaches the list.
        if (receiver == null) {
            receiver = new UninstallReceiver();
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save current theme id
        outState.putInt("theme", mThemeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * For each removal broadcast, takes the package name from the data URI and removes it from the
     * adapter; for example, package:com.example.app yields com.example.app. A single uninstall can
     * deliver both REMOVED and FULLY_REMOVED, so the same name may be removed twice.
     */
    public class UninstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent && null != intent.getData() && !intent.getData().getSchemeSpecificPart().isEmpty()) {
                mAdapter.remove(intent.getData().getSchemeSpecificPart());
                AppUtils.SelectContent(mFirebaseAnalytics, "Delete", intent.getData().getSchemeSpecificPart());
            } else {
                AppUtils.SelectContent(mFirebaseAnalytics, "Delete - Fail", intent.getData().toString());
            }
        }
    }
}
