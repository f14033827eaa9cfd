/*
 * Runs the market's main screen: a bottom navigation that swaps home, category and search
 * fragments into one container, a side drawer for other features, banner and interstitial ads, and
 * the app's self-update flow. On create it asks HomeLoader for the apps, games and top lists. Each
 * result or error comes back through a HomeView callback, is stored in a static field that the
 * getters return, and is forwarded to the current fragment when that fragment is itself a
 * HomeView. UpdateChecker checks for and downloads updates and reports through UpdateCallback,
 * while the updating flag, downloadId and a Snackbar follow an active download across onStart.
 */
package com.obroria.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;
import android.view.View;

import com.obroria.R;
import com.obroria.model.apps.DataListWrapper;
import com.obroria.ui.HomeLoader;
import com.obroria.ui.UpdateChecker;
import com.obroria.util.AppUtils;
import com.obroria.util.DeviceInfo;
import com.obroria.util.Logger;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.infideap.drawerbehavior.AdvanceDrawerLayout;

/**
 * Class to make the main activity functional.
 * Contains a bottom navigation, with home tabs and a navigation drawer for different features.
 */

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, UpdateChecker.UpdateCallback, HomeLoader.HomeView {

    /**
     * Static, so the last received list belongs to the class rather than to one screen and is
     * returned by getApps to any later caller; a load error sets it back to null.
     */
    private static DataListWrapper apps;
    private static DataListWrapper games;
    private static DataListWrapper topItems;
    private Snackbar updateSnackbar;
    private BottomNavigationView bottomNavigation;
    private Fragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * Set only by the press that shows the exit message on the home tab; while it is true the next
     * back press finishes, and resetExitFlag clears it.
     */
    private boolean exitPressed = false;
    /**
     * A single handler for every exit reset, so removeCallbacksAndMessages(null) can cancel the
     * previous pending reset before a new one is posted.
     */
    private final Handler exitHandler = new Handler();
    private InterstitialAd interstitialAd;
    /**
     * Limits the interstitial to one offer per visit: the first back press on home sets it, and
     * onResume clears it again.
     */
    private boolean interstitialShown;
    /**
     * Kept from onUpdateAvailable so onRequestPermissionsResult can start the download once
     * storage permission is granted; while it is still empty, that path shows a retry message
     * instead.
     */
    private String updateLink = "";
    /**
     * True only from onDownloadStarted until a download ends, fails, is cancelled or is replaced
     * by a store redirect; together with downloadId it makes onStart show the progress Snackbar
     * again.
     */
    private boolean updating = false;
    /**
     * 0 means no download id has been received yet, and onStart shows nothing while it is 0.
     */
    private int downloadId = 0;
    private HomeLoader listPresenter;
    private UpdateChecker updatePresenter;
    private AdvanceDrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logging event of app start
        logEvent("MainPage", "Created");

        setContentView(R.layout.activity_main);

        // initializing ads
        com.google.android.gms.ads.MobileAds.initialize(MainActivity.this, getResources().getString(R.string.adMob_appID));

        logEvent(getLocalClassName(), "Open");

        // Both loaders report to this activity, so their results arrive through the HomeView and
        // UpdateCallback methods below.
        listPresenter = new HomeLoader(this);
        updatePresenter = new UpdateChecker(this);

        // sending the requests to load the lists on the main activity.
        listPresenter.loadApplications();
        // The three requests run independently, and each has its own pair of received and error
        // callbacks. They can finish in any order, so any of the three fields may still be null
        // when it is read.
        listPresenter.loadGames();
        listPresenter.loadTop();

        // init interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.adMob_InterstitialID));
        // load interstitial ad
        interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        interstitialShown = false;

        setupActionBar();

        setupDrawer();

        // Runs after setupDrawer, so drawerLayout is already assigned when a SearchFragment is
        // built with it.
        setupBottomNavigation();

        loadBannerAd();
    }

    /**
     * To load banner advertisement.
     */
    private void loadBannerAd() {
        AdView mAdView = findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        fragmentManager = getSupportFragmentManager();
        // Every tab selection goes through showFragment, which returns true so the tapped item is
        // shown as selected.
        bottomNavigation.setOnNavigationItemSelectedListener(this::showFragment);
        // Selecting home here fires the listener, and that is what puts the first HomeFragment
        // into the container.
        bottomNavigation.setSelectedItemId(R.id.bottom_navigation_home);
    }

    /**
     * Handling the bottom navigation button clicks.
     */
    private boolean showFragment(MenuItem item) {
        // Selecting the tab already on screen keeps the current fragment; any other tab gets a new
        // one. The replace below runs in both cases, and an id outside the three cases leaves
        // currentFragment unchanged.
        switch (item.getItemId()) {
            case R.id.bottom_navigation_category:
                if (currentFragment instanceof CategoryFragment) {
                    Logger.log("The current fragment");
                } else {
                    currentFragment = new CategoryFragment();
                }
                break;
            case R.id.bottom_navigation_home:
                if (currentFragment instanceof HomeFragment) {
                    Logger.log("The current fragment");
                } else {
                    currentFragment = new HomeFragment();
                }
                break;
            case R.id.bottom_navigation_search:
                if (currentFragment instanceof SearchFragment) {
                    Logger.log("The current fragment");
                } else {
                    currentFragment = new SearchFragment(drawerLayout);
                }
                break;
        }
        // Only currentFragment is kept, so leaving a tab and coming back builds a new fragment for
        // it.
        fragmentManager.beginTransaction()
                .replace(R.id.main_container, currentFragment, "MY_FRAGMENT")
                .commit();
        return true;
    }

    private void setupActionBar() {
        setDefaultToolbar();
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        } catch (NullPointerException npe) {
            Logger.info(this, "Failed to init actionbar", npe);
        }
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
    }

    /**
     * Binding different views in the layout and configuring them.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button, and syncState draws the
        // button to match the drawer's current state.
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this,
                drawerLayout, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Init drawer layout
        drawerLayout.setViewScale(GravityCompat.START, 0.9f);
        // Together with the 0.9 scale above, these give the start drawer's content view its radius
        // and elevation; the values go to the drawer library as they are.
        drawerLayout.setRadius(GravityCompat.START, 35);
        drawerLayout.setViewElevation(GravityCompat.START, 20);
    }

    @Override
    public void onBackPressed() {
        // Back-press sequence on the home tab: the first press offers the interstitial once, the
        // next shows the exit message, and a further press within 3000 ms finishes. On another
        // tab, back returns to home. With the drawer open, back closes it. Every press that does
        // not finish replaces the pending reset with its own.
        if (exitPressed) {
            logEvent("MainPage", "BackPressed");
            finish();
        } else {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (bottomNavigation.getSelectedItemId() == R.id.bottom_navigation_home) {
                // Example: the first press on home offers the ad, the second shows the exit
                // message, and a third within 3000 ms finishes. If the third press comes later,
                // exitPressed is false again while interstitialShown stays true, so the exit
                // message is shown once more.
                if (!interstitialShown) {
                    interstitialShown = true;
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        Logger.warn(this, "The interstitial wasn't loaded yet.");
                    }
                } else {
                    showToast(getResources().getString(R.string.exit_msg));
                    exitPressed = true;
                }
            } else {
                // Selecting home goes through showFragment, so the next back press takes the home
                // branch.
                bottomNavigation.setSelectedItemId(R.id.bottom_navigation_home);
            }

            // Star a new handler to reset the exit on back pressed.
            exitHandler.removeCallbacksAndMessages(null);
            exitHandler.postDelayed(this::resetExitFlag, 3000);
        }
    }

    private void resetExitFlag() {
        exitPressed = false;
    }

    @Override
    protected void onResume() {
        logEvent("MainPage", "Resumed");
        super.onResume();
        // When this screen comes back, for instance after a drawer item opened another activity,
        // the drawer closes and the next back press on home may offer the interstitial again.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
            interstitialShown = false;
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_device) {
            startActivity(new Intent(this, UserAppsActivity.class));
        } else if (id == R.id.nav_about) {
            // The about text is followed by a line made of "v" and the version name that
            // DeviceInfo returns.
            showAlert("About us", getResources().getString(R.string.about_us) + "\nv" + DeviceInfo.getVersionName(this));
        } else if (id == R.id.nav_check_update) {
            // updating is set to true only by onDownloadStarted. This guard therefore
            // refuses a new check only while a download is under way.
            if (updating) {
                showToast("Update already in progress.");
            } else {
                showToast("Checking... Please wait.");
                updatePresenter.checkUpdate();
            }
        } else if (id == R.id.my_downloads) {
            startActivity(new Intent(this, MyDownloadsActivity.class));
        } else if (id == R.id.nav_website) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-market.example")));
        } else if (id == R.id.nav_feedback){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://feedback.example/form")));
        }

        // Once the item is not checkable, the drawer does not keep it highlighted as the current
        // selection.
        item.setCheckable(false);

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onAppsReceived(DataListWrapper data) {
        // The field is stored before the data is forwarded, so getApps returns the same list the
        // fragment was just given.
        apps = data;

        if (getCurrentListener() != null) {
            getCurrentListener().onAppsReceived(data);
        }
    }

    @Override
    public void onAppsError(Throwable throwable) {
        Logger.info(this, "Failed to get latest apps", (Exception) throwable);
        // Cleared so that the getter reports no data rather than an earlier list.
        apps = null;

        if (getCurrentListener() != null) {
            getCurrentListener().onAppsError(throwable);
        }
    }

    @Override
    public void onGamesReceived(DataListWrapper data) {
        games = data;

        if (getCurrentListener() != null) {
            getCurrentListener().onGamesReceived(data);
        }
    }

    @Override
    public void onGamesError(Throwable throwable) {
        Logger.info(this, "Failed to get latest games", (Exception) throwable);
        games = null;

        if (getCurrentListener() != null) {
            getCurrentListener().onGamesError(throwable);
        }
    }

    @Override
    public void onTopItemsReceived(DataListWrapper data) {
        topItems = data;
        if (getCurrentListener() != null) {
            getCurrentListener().onTopItemsReceived(data);
        }
    }

    @Override
    public void onTopItemsError(Throwable throwable) {
        Logger.info(this, "Failed to get top items", (Exception) throwable);
        topItems = null;

        if (getCurrentListener() != null) {
            getCurrentListener().onTopItemsError(throwable);
        }
    }

    @Override
    public void onDestroy() {
        Logger.log("END of MainActivity");
        super.onDestroy();
        listPresenter.dispose();
    }

    /**
     * Returns null before the first load completes and after a load error.
     */
    public DataListWrapper getApps() {
        return apps;
    }

    public DataListWrapper getGames() {
        return games;
    }

    public DataListWrapper getTopItems() {
        return topItems;
    }

    /**
     * Results are forwarded only when the shown fragment implements HomeView. For example, with
     * the category tab shown, onAppsReceived stores the list and forwards nothing.
     */
    private HomeLoader.HomeView getCurrentListener() {
        if (currentFragment instanceof HomeLoader.HomeView) {
            return (HomeLoader.HomeView) currentFragment;
        } else {
            return null;
        }
    }

    @Override
    public void onUpdateAvailable(boolean res, String link) {
        logEvent("MainPage", "UpdateChecked");
        // This callback ends a check, so any earlier in-progress state is cleared.
        updating = false;
        if (res) {
            updateLink = link;
            // The Update button passes the link from this call to downloadUpdate, and cancel only
            // closes the dialog.
            new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle("Update available")
                    .setMessage("New version is available on the market.\nHit the Update button to proceed.")
                    .setPositiveButton("Update", (dialog, which) -> downloadUpdate(link, dialog, which))
                    .setNegativeButton("cancel", null)
                    .create().show();
        } else {
            Logger.info(this, "Update is not available.");
            showToast("App is up to date :D");
        }
    }

    private void downloadUpdate(String link, DialogInterface dialog, int which) {
        // Order of choice: a null or empty link only shows a message; otherwise the store is
        // opened if one can be; otherwise the download needs both storage permissions, or else it
        // asks for them.
        if (link != null && !link.isEmpty()) {
            if (AppUtils.canOpenStore(this)) {
                openStorePage();
            } else {
                if (AppUtils.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    updatePresenter.downloadUpdate(link);
                } else {
                    showToast("We need storage permission.");
                    // Request code 1 is the code that onRequestPermissionsResult checks before it
                    // retries the download with updateLink.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            }
            Logger.log("Trying to download from: " + link);
        } else {
            showToast("Link is not valid");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Success is judged by the first result, which belongs to the write permission as it
            // was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (updateLink.isEmpty()) {
                    showToast("Could not update. Please try again later.");
                } else {
                    updatePresenter.downloadUpdate(updateLink);
                }
            } else {
                showToast("We need your permission to proceed.");
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // A failed check also clears updating, so the drawer can start a new check.
        updating = false;
        Logger.info(this, "Error when checking for app update", new Exception(throwable));
        // Failed to check update, but shall not be shown to the user.
        showToast("App is up to date :D");
    }

    @Override
    public void onDownloadError(Throwable throwable) {
        updating = false;
        Logger.info(this, "Failed to download file.", new Exception(throwable));
        showToast("Failed to download.\n" + throwable.getMessage());
    }

    @Override
    public void onDownloadStarted(int id) {
        // downloadId is kept for the Cancel action that onStart rebuilds; the Snackbar made here
        // instead captures id in its own lambda.
        downloadId = id;
        updating = true;
        Logger.log("Trying to download " + id);
        // No second Snackbar is stacked while one is showing, so an existing one keeps the id it
        // captured.
        if (updateSnackbar == null || !updateSnackbar.isShown()) {
            updateSnackbar = Snackbar.make(findViewById(android.R.id.content), "Downloading updates. Please wait...", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Cancel", view -> cancelDownload(id, view));
            updateSnackbar.show();
        }
    }

    private void cancelDownload(int id, View view) {
        // Clears the flag first, so that a later onStart does not show the Snackbar again.
        updating = false;
        updatePresenter.removeDownload(id);
        updateSnackbar.dismiss();
    }

    @Override
    public void onDownloadComplete(String path) {
        logEvent("MainPage", "Update Downloaded");
        updating = false;
        // The Snackbar is dismissed only when it exists and is on screen.
        if (updateSnackbar != null && updateSnackbar.isShown()) {
            updateSnackbar.dismiss();
        }
        // path is <download dir>/<package>/<package>.apk, the file installApk hands to the installer.
        AppUtils.installApk(this, getPackageName());
    }

    private void openStorePage() {
        // Opening the store replaces the download, so the same state that a finished download
        // clears is cleared here.
        updating = false;
        if (updateSnackbar != null && updateSnackbar.isShown()) {
            updateSnackbar.dismiss();
        }
        // If the store app cannot be opened, the store page is tried in a browser; if that also
        // fails, the error is only logged.
        try {
            AppUtils.openMarket(this, getPackageName());
        } catch (Exception e) {
            Logger.info(this, "Failed to get open page to download app.", e);
            try {
                AppUtils.openMarketInBrowser(this, getPackageName());
            } catch (Exception f) {
                Logger.warn(this, "Failed to open the page in any way.", f);
            }
        }
    }

    @Override
    protected void onStart() {
        logEvent("MainPage", "Start");
        super.onStart();
        // When the screen returns while a download is active, the progress Snackbar is rebuilt if
        // it is not showing; otherwise any leftover Snackbar is dismissed.
        if (updating && downloadId != 0) {
            if (updateSnackbar == null || !updateSnackbar.isShown()) {
                updateSnackbar = Snackbar.make(findViewById(android.R.id.content), "Downloading updates. Please wait...", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Cancel", this::onDownloadCancelClicked);
                updateSnackbar.show();
            }
        } else {
            if (updateSnackbar != null && updateSnackbar.isShown()) {
                updateSnackbar.dismiss();
            }
        }
    }

    /**
     * Reads downloadId when clicked, so it cancels whichever download was reported last.
     */
    private void onDownloadCancelClicked(View view) {
        updating = false;
        updatePresenter.removeDownload(downloadId);
        updateSnackbar.dismiss();
    }
}
