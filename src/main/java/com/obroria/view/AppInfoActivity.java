/*
 * Shows one app's detail screen and drives its download, install, update, open and uninstall
 * actions. onCreate reads the app id or package name from the launching intent and asks
 * AppRepository to fetch the app. onAppFetched stores the response and fills the header,
 * screenshots, description, rating chart and developer block. updateInstallState and the show*
 * helpers rebuild the two-button row from SDK support, the installed version and the
 * DownloadItemLookup record. A started download registers a DownloadListener with the CacheCleaner
 * singleton; its callbacks update downloadStatus, the lookup record, the progress row and an
 * ongoing summary notification. These paths share appInfoData, downloadId and downloadStatus, so
 * the fetch result must have arrived before any button or download callback reads appInfoData.
 */
package com.obroria.view;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.model.app.AppResponse;
import com.obroria.model.app.Screenshot;
import com.obroria.model.download.DownloadEntry;
import com.obroria.ui.AppRepository;
import com.obroria.util.AppUtils;
import com.obroria.util.CacheCleaner;
import com.obroria.util.DeviceInfo;
import com.obroria.util.DownloadItemLookup;
import com.obroria.util.DownloadListener;
import com.obroria.util.Logger;
import com.obroria.view.adapter.ScreenshotAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.squareup.picasso.Picasso;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import me.ithebk.barchart.BarChart;
import me.ithebk.barchart.BarChartModel;

/**
 * Receives the fetch results (onAppFetched, onError) and the download-start results
 * (onDownloadStarted, onDownloadError) from AppRepository; these callbacks write to the views that
 * initViews looks up.
 */
public class AppInfoActivity extends BaseActivity implements AppRepository.AppCallback {

    /**
     * onActivityResult compares the incoming request code with this value to recognise the result
     * of an install or uninstall.
     */
    int installRequestCode = 1;
    /**
     * Both come from the intent extras "appID" and "packageName"; an appId of "0" makes loadApp
     * look the app up by package name instead of by numeric id.
     */
    private String appId, packageName;

    private LinearLayout wifiView;
    private LinearLayout buttonsView;
    private LinearLayout progressLineView;
    private LinearLayout whatsNewView;
    private LinearLayout developerView, developerSiteView, developerEmailView;

    private TextView wifiText;
    private TextView tryDownloadText;
    private TextView appNameText,notInstallErrorText;
    private TextView developerNameText, developerWebsiteText,developerEmailText;
    private TextView downloadSizeText,downloadCountText;
    private TextView descriptionSummary;
    private TextView ratingBigText,ratingUserNumber;
    private TextView ratingText;

    private Button leftButton;
    private Button rightButton;

    private NumberProgressBar downloadProgress;

    private ImageView appLogo;

    private ScrollView nestedScroll;
    private ProgressBar progressCircle;
    private FrameLayout mainFrame;

    private ExpandableTextView descriptionText;

    private RatingBar ratingBar;
    private BarChart ratingBarChart;

    private ScreenshotAdapter screenshotAdapter;
    private RecyclerView screenshotsRecycler;
    /**
     * Backing list handed to ScreenshotAdapter in initViews; onAppFetched appends to this same
     * list and then notifies the adapter, so the list instance must not be replaced.
     */
    private ArrayList<Screenshot> screenshots = new ArrayList<>();

    /**
     * The five bar models stand for 5 down to 1 stars; onAppFetched fills them from vote entries 0
     * to 4 in that order and then adds them to barModels in the same order.
     */
    private BarChartModel rating5Bar = new BarChartModel();
    private BarChartModel rating4Bar = new BarChartModel();
    private BarChartModel rating3Bar = new BarChartModel();
    private BarChartModel rating2Bar = new BarChartModel();
    private BarChartModel rating1Bar = new BarChartModel();
    private List<BarChartModel> barModels = new ArrayList<>();
    /**
     * Created in onCreate with this activity as its callback and disposed in onDestroy.
     */
    private AppRepository dataLoader = null;
    /**
     * Stays null until onAppFetched; updateInstallState does nothing while it is null, and most
     * click handlers read it without a check.
     */
    private AppResponse appInfoData = null;
    /**
     * Lets onError retry a failed fetch once; onCreate and onRetryClick reset it so each round
     * gets one automatic retry.
     */
    private boolean retried = false;
    /**
     * Set by handleDownloadStatus or onDownloadStarted; each listener callback compares the
     * event's download id with the value this field holds at that moment.
     */
    private int downloadId;
    /**
     * Holds a Fetch Status value and starts at 0; the button helpers and startDownload compare it
     * with Status.COMPLETED to choose Install instead of Download.
     */
    private int downloadStatus = 0;
    /**
     * Shared guard for uninstall and openApp; it is cleared 500 ms after an action, so a second
     * tap on either button within that window is ignored.
     */
    private boolean actionPending = false;
    /**
     * Index order matches the listener: 0 completed, 1 started, 2 paused, 3 removed, 4 resumed, 5
     * cancelled, 6 deleted, 7 queued. initViews resets the flags, so each event kind refreshes the
     * notification at most once per screen instance.
     */
    private boolean[] listenerFired = new boolean[8]; // one flag per download event that refreshes the notification
    /** Each download's one listener, kept past its screen until the download ends. */
    private static final SparseArray<DownloadListener> downloadListeners = new SparseArray<>();

    @Override
    protected void onResume() {
        // Re-reads the install state on every resume, so the buttons reflect installs or
        // uninstalls made while the screen was in the background.
        logEvent("AppInfo", "Resume");
        super.onResume();
        updateInstallState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the extras must be read before loadApp, and loadApp runs before the views
        // are looked up. A failure in either step shows the no-connection view and returns before
        // the action bar and views are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        logEvent("AppInfo", "Create");

        // Read on every create: each screen keeps its own app, also when it is recreated.
        try {
            Bundle extras = getIntent().getExtras();
            // With no extras both fields stay null; loadApp then throws on appId.equals, and the
            // catch below shows the no-connection view.
            if (extras == null) {
                appId    = null;
                packageName = null;
            } else {
                appId       = extras.getString("appID");
                packageName = extras.getString("packageName");
            }
        } catch (Exception e) {
            Logger.error(this, "Error getting intent extra", e);
            showNoConnection();
            return;
        }
        // Resetting here gives the first fetch failure one automatic retry through onError.
        retried    = false;
        dataLoader = new AppRepository(this);

        try {
            // A null appId, or one that Long.parseLong cannot read, throws here; the catch turns
            // either case into the no-connection view.
            loadApp();
        } catch (Exception e) {
            Logger.error(this, "appID is null or empty", e);
            showNoConnection();
            return;
        }

        // initViews shows the progress circle and hides the content; onAppFetched, onError or the
        // install-state helpers change the visibility later.
        setupActionBar();
        initViews();
    }

    /**
     * Picks the button state as a decision tree. If the file's hardware SDK value fails
     * DeviceInfo.isInstallable, the not-installable state is shown. Otherwise an installed app
     * shows Update when a newer version code is available and Uninstall/Open when it is not. When
     * the app is not installed, a lookup record for downloadId with status COMPLETED shows
     * Install, and anything else shows Download. Example: installable, not installed, record
     * status COMPLETED → showInstallButton.
     */
    private void updateInstallState() {
        if (appInfoData != null) {
            Logger.debug(this, "appInfoData not null");
            if (DeviceInfo.isInstallable(appInfoData.getData().getFile().getHardware().getSdk())) {
                Logger.debug(this, "install is possible");
                if (DeviceInfo.isInstalled(this, appInfoData.getData().getPackageName())) {
                    Logger.debug(this, "app was installed");
                    try {
                        if (DeviceInfo.isUpdateAvailable(this, appInfoData.getData().getPackageName(), appInfoData.getData().getFile().getVersionCode())) {
                            showUpdateButtons();
                            Logger.debug(this, "update is possible");
                        } else {
                            Logger.debug(this, "app is up to date");
                            showUninstallButtons();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        showNotInstalled();
                        Logger.debug(this, "onInfoReceived error", e);
                    } catch (Exception e) {
                        Logger.error(this, "Couldn't handle data", e);
                        showNotInstalled();
                    }
                } else if (DownloadItemLookup.get(downloadId) != null) {
                    DownloadEntry download = DownloadItemLookup.get(downloadId);
                    if (download.getStatus() == Status.COMPLETED.getValue()) {
                        showInstallButton();
                        Logger.debug(this, "apk was downloaded");
                    } else {
                        showDownloadButton();
                        Logger.debug(this, "apk was not downloaded");
                    }
                } else {
                    showDownloadButton();
                    Logger.debug(this, "app not installed");
                }
            } else {
                showNotInstalled();
                Logger.debug(this, "app can not be install");
            }
        }
    }

    /**
     * Can run before initViews, so it looks up the views it needs itself. Clearing appId makes
     * onRetryClick ignore later taps.
     */
    private void showNoConnection() {
        appId = null;
        wifiView = findViewById(R.id.info_activity_wifi_view);
        wifiText = findViewById(R.id.info_activity_wifi_txt);
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/opensans_semibold.ttf");
        wifiText.setTypeface(font);
        wifiView.setVisibility(View.VISIBLE);

        nestedScroll = findViewById(R.id.info_activity_nested_scroll);
        progressCircle = findViewById(R.id.info_activity_progress_circle);
        nestedScroll.setVisibility(View.GONE);
        progressCircle.setVisibility(View.GONE);
    }

    private void initViews() {
        // A fresh screen refreshes the notification again on the first of each download event
        // kind.
        Arrays.fill(listenerFired, false);

        wifiView = findViewById(R.id.info_activity_wifi_view);
        wifiText = findViewById(R.id.info_activity_wifi_txt);
        tryDownloadText = findViewById(R.id.info_activity_try_download);
        tryDownloadText.setVisibility(View.GONE);
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/opensans_semibold.ttf");
        wifiText.setTypeface(font);
        // Tapping the no-connection text refetches through onRetryClick.
        wifiText.setOnClickListener(this::onRetryClick);
        wifiView.setVisibility(View.GONE);

        whatsNewView = findViewById(R.id.info_activity_what_new_view);
        whatsNewView.setVisibility(View.GONE);

        descriptionText = findViewById(R.id.info_activity_expand_text_view);
        notInstallErrorText = findViewById(R.id.info_activity_not_install_error);
        appLogo = findViewById(R.id.info_activity_app_logo);
        appNameText = findViewById(R.id.info_activity_app_name);
        appNameText.setTypeface(font);
        appNameText.setMaxLines(2);
        developerNameText = findViewById(R.id.info_activity_developer_name);

        leftButton = findViewById(R.id.info_activity_btn_left);
        rightButton = findViewById(R.id.info_activity_btn_right);
        nestedScroll = findViewById(R.id.info_activity_nested_scroll);
        progressCircle = findViewById(R.id.info_activity_progress_circle);
        mainFrame = findViewById(R.id.info_activity_main_fram);

        buttonsView = findViewById(R.id.info_activity_btns_view);
        progressLineView = findViewById(R.id.info_activity_progress_line_view);

        downloadProgress = findViewById(R.id.info_activity_progress_horizontal);
        // Cancel asks the repository to cancel downloadId; the view reset comes later from the
        // listener's onCancelled.
        findViewById(R.id.info_activity_cancel_btn).setOnClickListener(this::onCancelClicked);

        ratingText = findViewById(R.id.info_activity_rate_text);
        downloadSizeText = findViewById(R.id.info_activity_download_size_text);
        downloadCountText = findViewById(R.id.info_activity_download_number_text);

        screenshotsRecycler = findViewById(R.id.info_activity_screen_shots_recycler);
        // A horizontal list whose adapter wraps the shared screenshots list; taps open the
        // full-screen fragment at the tapped position.
        screenshotsRecycler.setHasFixedSize(true);
        screenshotsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        screenshotAdapter = new ScreenshotAdapter(screenshots, this::onScreenshotClicked);
        screenshotsRecycler.setAdapter(screenshotAdapter);

        descriptionSummary = findViewById(R.id.info_activity_description_summery);
        TextView readMoreBtn = findViewById(R.id.info_activity_read_more_btn);
        readMoreBtn.setOnClickListener(this::showDetailsFragment);
        readMoreBtn.setTypeface(font);

        ratingBigText = findViewById(R.id.info_activity_rating_big_text);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(ratingBigText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        ratingBar = findViewById(R.id.info_activity_rating_bar);
        ratingUserNumber = findViewById(R.id.info_activity_rating_user_number);
        ratingBarChart = findViewById(R.id.info_activity_rating_bar_chart);
        // Bar colours are set once here; onAppFetched only sets values and labels.
        rating5Bar.setBarColor(getResources().getColor(R.color.barChart_5));
        rating4Bar.setBarColor(getResources().getColor(R.color.barChart_4));
        rating3Bar.setBarColor(getResources().getColor(R.color.barChart_3));
        rating2Bar.setBarColor(getResources().getColor(R.color.barChart_2));
        rating1Bar.setBarColor(getResources().getColor(R.color.barChart_1));

        developerView = findViewById(R.id.info_activity_developer_view);
        developerWebsiteText = findViewById(R.id.info_activity_developer_website_text);
        developerEmailText = findViewById(R.id.info_activity_developer_email_text);
        developerEmailView = findViewById(R.id.info_activity_developer_email_view);
        developerSiteView = findViewById(R.id.info_activity_developer_site_view);

        // Posted so the scroll runs after the layout pass, when the scroll view has its final
        // size.
        nestedScroll.post(this::scrollToTop);

        // Loading state: only the progress circle shows until a fetch or install-state callback
        // switches the views.
        progressCircle.setVisibility(View.VISIBLE);
        mainFrame.setVisibility(View.GONE);
        nestedScroll.setVisibility(View.GONE);
    }

    /**
     * Only the position is used; the fragment gets the whole response and starts at that index.
     */
    private void onScreenshotClicked(Screenshot item, int position) {
        showScreenshotFullScreen(position);
    }

    private void scrollToTop() {
        nestedScroll.smoothScrollTo(0, nestedScroll.getTop());
    }

    /**
     * Dims the right button to half opacity with the Install label and shows the error text,
     * marking that this device cannot install the app.
     */
    private void showNotInstalled() {
        AppUtils.setVisibility(View.INVISIBLE, leftButton);
        AppUtils.setVisibility(View.GONE, wifiView, progressLineView, progressCircle, tryDownloadText);
        AppUtils.setVisibility(View.VISIBLE, nestedScroll, buttonsView, rightButton, notInstallErrorText);
        rightButton.setText(getResources().getText(R.string.install_bottom));
        rightButton.setAlpha(0.5f);
    }

    /**
     * A completed download goes straight to the Install state. The left button is INVISIBLE rather
     * than GONE, so it keeps its space and the right button stays in place.
     */
    private void showDownloadButton() {
        Logger.debug(this, "ready to download");
        if (downloadStatus == Status.COMPLETED.getValue()) {
            showInstallButton();
            return;
        }
        AppUtils.setVisibility(View.GONE, wifiView, progressCircle, progressLineView, tryDownloadText);
        AppUtils.setVisibility(View.VISIBLE, nestedScroll, buttonsView, rightButton);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setText(getResources().getText(R.string.download_bottom));
        rightButton.setOnClickListener(this::onDownloadClick);
    }

    private void onDownloadClick(View view) {
        startDownload();
    }

    /**
     * Shows Install when there is no data yet, when the download is COMPLETED, or when the app is
     * not installed. Otherwise it falls through to Update or Uninstall/Open. Example: data loaded,
     * status DOWNLOADING, app installed at an older version code → showUpdateButtons.
     */
    private void showInstallButton() {
        Logger.debug(this, "ready to install");
        if (appInfoData == null || downloadStatus == Status.COMPLETED.getValue() || !DeviceInfo.isInstalled(this, appInfoData.getData().getPackageName())) {
            wifiView.setVisibility(View.GONE);
            AppUtils.setVisibility(View.GONE, progressCircle, progressLineView, tryDownloadText);
            AppUtils.setVisibility(View.VISIBLE, nestedScroll, buttonsView, rightButton);
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setText(getResources().getText(R.string.install_bottom));
            rightButton.setOnClickListener(this::onInstallClick);
            return;
        }
        // A missing package here means the app was removed between the checks, so the
        // not-installable state is used.
        try {
            if (DeviceInfo.isUpdateAvailable(this, appInfoData.getData().getPackageName(), appInfoData.getData().getFile().getVersionCode()))
                showUpdateButtons();
            else
                showUninstallButtons();
        } catch (PackageManager.NameNotFoundException e) {
            showNotInstalled();
            Logger.debug(this, "onInfoReceived error", e);
        }
    }

    private void onInstallClick(View view) {
        install();
    }

    /**
     * The What's New block appears only when the news text is non-blank; any exception while
     * reading it, such as missing media, hides the block instead.
     */
    private void showUpdateButtons() {
        AppUtils.setVisibility(View.GONE, wifiView, progressCircle, progressLineView, tryDownloadText);
        try {
            if (!appInfoData.getData().getMedia().getNews().trim().isEmpty()) whatsNewView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.error(this, "error in whats new updateFunction", e);
            whatsNewView.setVisibility(View.GONE);
        }
        // Left opens the installed app and right downloads the newer file through update().
        AppUtils.setVisibility(View.VISIBLE, nestedScroll, buttonsView, leftButton, rightButton);
        leftButton.setText(getResources().getText(R.string.open_bottom));
        leftButton.setOnClickListener(this::onOpenClick);
        rightButton.setText(getResources().getText(R.string.update_bottom));
        rightButton.setOnClickListener(this::onUpdateClick);
    }

    private void onOpenClick(View view) {
        openApp();
    }

    private void onUpdateClick(View view) {
        update();
    }

    /**
     * Left uninstalls and right opens; both go through the shared actionPending guard.
     */
    private void showUninstallButtons() {
        AppUtils.setVisibility(View.GONE, wifiView, progressCircle, progressLineView, tryDownloadText);
        AppUtils.setVisibility(View.VISIBLE, nestedScroll, buttonsView, leftButton, rightButton);
        leftButton.setText(getResources().getText(R.string.uninstall_bottom));
        leftButton.setOnClickListener(this::onUninstallClick);
        rightButton.setText(getResources().getText(R.string.open_bottom));
        rightButton.setOnClickListener(this::onOpenInstalledClick);
    }

    private void onUninstallClick(View view) {
        uninstall();
    }

    private void onOpenInstalledClick(View view) {
        openApp();
    }

    /**
     * Only the title call is wrapped; the two home-button calls below run outside the try.
     */
    private void setupActionBar() {
        setDefaultToolbar();
        try {
            ActionBar actionbar = getSupportActionBar();
            actionbar.setDisplayShowTitleEnabled(false);
        } catch (NullPointerException e) {
            Logger.error(this, "Actionbar is null", e);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Only the request code set in installRequestCode is handled. RESULT_OK is reported as an
     * uninstall with a toast, RESULT_CANCELED is logged as a user cancel, and RESULT_FIRST_USER is
     * logged as a failure.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == installRequestCode) {
            if (resultCode == RESULT_OK) {
                logEvent(this.getLocalClassName(), "Application uninstalled: " + appInfoData.getData().getPackageName());
                Logger.info(this, "onActivityResult: user accepted the (un)install");
                showToast(getResources().getString(R.string.app_uninstalled));
            } else if (resultCode == RESULT_CANCELED) {
                Logger.info(this, "onActivityResult: user canceled the (un)install");
            } else if (resultCode == RESULT_FIRST_USER) {
                Logger.info(this, "onActivityResult: failed to (un)install");
            }
        }
    }

    /**
     * The up arrow closes this screen instead of navigating to a parent activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Called by findDownloadsByTag with a download tagged with this package. It adopts that
     * download's id and status and rewrites its lookup record, converting appId with
     * Long.parseLong. Status 2 starts the repository download again and shows the progress row at
     * the download's progress. Status 4 restores the buttons and re-evaluates the install state.
     * Any other status only updates the fields and the record.
     */
    private void handleDownloadStatus(Download download) {
        downloadId = download.getId();
        Logger.debug(this, "fetch: getDownloadStatus");
        Logger.debug(this, "id: " + downloadId);
        downloadStatus = download.getStatus().getValue();
        DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                Long.valueOf(Long.parseLong(appId)), downloadStatus,
                appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
        switch (download.getStatus().getValue()) {
            case 2: // downloading
                dataLoader.download(appInfoData.getData().getFile().getPath(), appInfoData.getData().getPackageName());
                buttonsView.setVisibility(View.GONE);
                progressLineView.setVisibility(View.VISIBLE);
                tryDownloadText.setVisibility(View.VISIBLE);
                tryDownloadText.setText(getResources().getText(R.string.try_download));
                downloadProgress.setProgress(download.getProgress());
                break;
            case 4: // completed
                buttonsView.setVisibility(View.VISIBLE);
                progressLineView.setVisibility(View.GONE);
                tryDownloadText.setVisibility(View.GONE);
                updateInstallState();
                break;
        }
    }

    /**
     * The fragment is placed in mainFrame, which covers the content; onBackPressed hides that
     * frame again.
     */
    private void showScreenshotFullScreen(int position) {
        Logger.info("Showing screenshot full screen is a work in progress.");
        mainFrame.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.info_activity_main_fram, new ScreenShotFragment(appInfoData, position))
                .commit();
    }

    private void install() {
        logEvent("AppInfo", "Install clicked");
        // The package name is what AppUtils.installApk uses to locate the downloaded file.
        installApkFile(appInfoData.getData().getPackageName());
    }

    /**
     * The package is only logged; the cancel goes to whatever download id this screen currently
     * follows.
     */
    private void onCancelClicked(View view) {
        logEvent("AppInfo", "Cancel clicked. app: " + appInfoData.getData().getPackageName());
        dataLoader.cancelDownload(downloadId);
    }

    private void loadAd() {
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A completed download switches to Install instead of downloading again. Without storage
     * permission it requests both permissions with request code 0, and onRequestPermissionsResult
     * calls this method again on grant.
     */
    private void startDownload() {
        logEvent("AppInfo", "Download clicked. App: " + appInfoData.getData().getPackageName());
        if (downloadStatus != Status.COMPLETED.getValue()) {
            if (AppUtils.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                dataLoader.download(appInfoData.getData().getFile().getPath(), appInfoData.getData().getPackageName());
            } else {
                Logger.info(this, "Permission was not granted! Requesting...");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        } else {
            showInstallButton();
        }
    }

    /**
     * Like startDownload but without the COMPLETED check, so an update always fetches the file
     * again.
     */
    private void update() {
        logEvent("AppInfo", "Update clicked. App: " + appInfoData.getData().getPackageName());
        if (AppUtils.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            dataLoader.download(appInfoData.getData().getFile().getPath(), appInfoData.getData().getPackageName());
        } else {
            Logger.info(this, "Permission was not granted! Requesting...");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * The guard blocks repeated uninstall requests; the Handler re-enables actions after 500 ms
     * whether or not the uninstall finished.
     */
    private void uninstall() {
        logEvent("AppInfo", "Uninstall clicked. App: " + appInfoData.getData().getPackageName());
        String app = appInfoData.getData().getPackageName();
        if (!actionPending) {
            actionPending = true;
            DeviceInfo.uninstall(this, app);
            new Handler().postDelayed(this::resetUninstallGuard, 500);
        }
    }

    private void resetUninstallGuard() {
        actionPending = false;
    }

    /**
     * A false result from DeviceInfo.openApp, for example when there is no launch intent, shows an
     * error toast; the guard is reset 500 ms later either way.
     */
    private void openApp() {
        logEvent("AppInfo", "Open clicked. App: " + appInfoData.getData().getPackageName());
        String app = appInfoData.getData().getPackageName();
        if (!actionPending) {
            actionPending = true;
            if (!DeviceInfo.openApp(this, app)) {
                showToast(getResources().getString(R.string.open_app_error));
            }
            new Handler().postDelayed(this::resetOpenGuard, 500);
        }
    }

    private void resetOpenGuard() {
        actionPending = false;
    }

    /**
     * Shows the read-more fragment over the content in the same frame as the screenshot viewer;
     * the new fragment replaces any fragment already there.
     */
    private void showDetailsFragment(View view) {
        mainFrame.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.info_activity_main_fram, new ReadMoreFragment(appInfoData));
        fragmentTransaction.commit();
    }

    /**
     * Ignored when showNoConnection has cleared appId. Otherwise it refetches with a fresh retry
     * allowance and swaps the no-connection view for the progress circle.
     */
    private void onRetryClick(View view) {
        if (appId == null || appId.equals("")) return;
        retried = false;
        loadApp();
        wifiView.setVisibility(View.GONE);
        progressCircle.setVisibility(View.VISIBLE);
    }

    /**
     * Fetch app info by id, or by package name when the id is "0". onCreate and both retries load
     * through here.
     */
    private void loadApp() {
        // A null appId throws here, and so does a non-numeric one in Long.parseLong; callers catch
        // this only in onCreate. Example: "42" fetches id 42, while "0" with a package name
        // fetches by package, and "0" without one only shows a toast.
        if (!appId.equals("0")) {
            dataLoader.fetchApp(Long.parseLong(appId));
        } else if (packageName != null) {
            dataLoader.fetchAppByPackage(packageName);
        } else {
            showToast("Failed to get data.");
        }
    }

    // ── AppCallback ──────────────────────────────────────────────────────────

    @Override
    public void onAppFetched(AppResponse appResponse) {
        Logger.debug(this, appId + " data Received");
        appInfoData = appResponse;
        try {
            dataLoader.findDownloadsByTag(appInfoData.getData().getPackageName(), this::handleDownloadStatus);
            updateInstallState();

            appNameText.setText(appResponse.getData().getName());
            // Long names get a smaller font. Example: a 10-character name stays at 21, a
            // 25-character name drops to 18.
            if (appNameText.getText().toString().length() > 18) appNameText.setTextSize(18);
            else appNameText.setTextSize(21);

            Picasso.get().load(appResponse.getData().getIcon()).into(appLogo);
            // The expandable text shows the news field; the summary below uses summary or
            // description.
            descriptionText.setText(appResponse.getData().getMedia().getNews());

            // Clamp screenshot widths to the screen and equalize their heights
            int screenWidth = DeviceInfo.getScreenWidth(this);
            // The first loop records the tallest height and clamps each width into the range from
            // half the screen width to the full width. Example on a 1080-pixel screen: 1500 →
            // 1080, 400 → 540, 700 stays. The second loop raises every shorter screenshot to maxH,
            // so heights 800 and 1200 both become 1200.
            int maxH = 0;
            for (Screenshot iter : appResponse.getData().getMedia().getScreenshots()) {
                if (iter.getHeight() > maxH) maxH = iter.getHeight();
                if (iter.getWidth() > screenWidth) {
                    int position = appResponse.getData().getMedia().getScreenshots().indexOf(iter);
                    appResponse.getData().getMedia().getScreenshots().get(position).setWidth(screenWidth);
                } else if (iter.getWidth() < screenWidth / 2) {
                    int position = appResponse.getData().getMedia().getScreenshots().indexOf(iter);
                    appResponse.getData().getMedia().getScreenshots().get(position).setWidth(screenWidth / 2);
                }
            }
            for (Screenshot iter : appResponse.getData().getMedia().getScreenshots()) {
                if (iter.getHeight() < maxH) {
                    int position = appResponse.getData().getMedia().getScreenshots().indexOf(iter);
                    appResponse.getData().getMedia().getScreenshots().get(position).setHeight(maxH);
                }
            }
            // Keeps the list as tall as the tallest screenshot before the adapter lays out items.
            screenshotsRecycler.setMinimumHeight(maxH);
            // Appends to the list the adapter already holds, then tells the adapter to redraw
            // every item.
            screenshots.addAll(appResponse.getData().getMedia().getScreenshots());
            screenshotAdapter.notifyDataSetChanged();

            developerNameText.setText(appResponse.getData().getDeveloper().getName());
            developerEmailText.setText(appResponse.getData().getDeveloper().getEmail());
            developerWebsiteText.setText(appResponse.getData().getDeveloper().getWebsite());
            descriptionSummary.setText(appResponse.getData().getMedia().getSummary());
            // Falls back to the full description when the summary is blank.
            if (descriptionSummary.getText().toString().trim().isEmpty())
                descriptionSummary.setText(appResponse.getData().getMedia().getDescription());

            ratingBigText.setText(String.valueOf(appResponse.getData().getStats().getRating().getAvg()));
            ratingUserNumber.setText(AppUtils.formatNumber(String.valueOf(appResponse.getData().getStats().getRating().getTotal())));
            try {
                // The chart's maximum is the total vote count, so each bar's length is its share
                // of all votes. Vote entries 0 to 4 map to 5 down to 1 stars.
                ratingBarChart.setBarMaxValue(appResponse.getData().getStats().getRating().getTotal().intValue());
                rating5Bar.setBarValue(appResponse.getData().getStats().getRating().getVotes().get(0).getCount().intValue());
                rating5Bar.setBarText(AppUtils.formatNumber(String.valueOf(
                        appResponse.getData().getStats().getRating().getVotes().get(0).getCount())));
                rating4Bar.setBarValue(appResponse.getData().getStats().getRating().getVotes().get(1).getCount().intValue());
                rating4Bar.setBarText(AppUtils.formatNumber(String.valueOf(
                        appResponse.getData().getStats().getRating().getVotes().get(1).getCount())));
                rating3Bar.setBarValue(appResponse.getData().getStats().getRating().getVotes().get(2).getCount().intValue());
                rating3Bar.setBarText(AppUtils.formatNumber(String.valueOf(
                        appResponse.getData().getStats().getRating().getVotes().get(2).getCount())));
                rating2Bar.setBarValue(appResponse.getData().getStats().getRating().getVotes().get(3).getCount().intValue());
                rating2Bar.setBarText(AppUtils.formatNumber(String.valueOf(
                        appResponse.getData().getStats().getRating().getVotes().get(3).getCount())));
                rating1Bar.setBarValue(appResponse.getData().getStats().getRating().getVotes().get(4).getCount().intValue());
                rating1Bar.setBarText(AppUtils.formatNumber(String.valueOf(
                        appResponse.getData().getStats().getRating().getVotes().get(4).getCount())));
                // Hides the whole developer block when both website and email are blank, otherwise
                // only the row with blank text. Example: blank website, email set → only the site
                // row is hidden.
                if (developerWebsiteText.getText().toString().trim().isEmpty()
                        && developerEmailText.getText().toString().trim().isEmpty()) {
                    developerView.setVisibility(View.GONE);
                } else if (developerWebsiteText.getText().toString().trim().isEmpty()) {
                    developerSiteView.setVisibility(View.GONE);
                } else if (developerEmailText.getText().toString().trim().isEmpty()) {
                    developerEmailView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.error(this, "set barChartModel value error", e);
                ratingBarChart.setBarMaxValue(0);
                rating5Bar.setBarValue(0); rating5Bar.setBarText("0");
                rating4Bar.setBarValue(0); rating4Bar.setBarText("0");
                rating3Bar.setBarValue(0); rating3Bar.setBarText("0");
                rating2Bar.setBarValue(0); rating2Bar.setBarText("0");
                rating1Bar.setBarValue(0); rating1Bar.setBarText("0");
                developerView.setVisibility(View.VISIBLE);
            }
            // Runs after either branch of the inner try, so the chart receives the five models in
            // 5-to-1 order.
            barModels.add(rating5Bar);
            barModels.add(rating4Bar);
            barModels.add(rating3Bar);
            barModels.add(rating2Bar);
            barModels.add(rating1Bar);
            ratingBarChart.addBar(barModels);

            ratingBar.setMax(5);
            // The average goes through String.valueOf before parsing, so any numeric type the
            // model uses becomes a float; the bar shows up to 5 stars.
            ratingBar.setRating(Float.parseFloat(String.valueOf(appResponse.getData().getStats().getRating().getAvg())));
            ratingText.setText(String.valueOf(appResponse.getData().getStats().getRating().getAvg()));
            // Formats the size as a long; the download count is formatted from its string form.
            downloadSizeText.setText(AppUtils.formatSize(appResponse.getData().getSize().longValue()));
            downloadCountText.setText(AppUtils.formatNumber(String.valueOf(appResponse.getData().getStats().getDownloads())));

            dataLoader.findDownloadsByTag(appInfoData.getData().getPackageName(), this::handleDownloadStatus);
            // The ad request is made only after the rest of the page has filled without an
            // exception.
            loadAd();
        } catch (Exception e) {
            Logger.error(this, "some data is null, Couldn't instantiate data.", e);
        }
    }

    /**
     * The first failure refetches once through loadApp. A second failure, with retried already
     * set, shows the no-connection view and hides the content and the progress circle.
     */
    @Override
    public void onError(Throwable throwable) {
        Logger.debug(this, "Error when getting application info", new Exception(throwable));
        if (!retried) {
            retried = true;
            loadApp();
        } else {
            wifiView.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
            progressCircle.setVisibility(View.GONE);
        }
    }

    // ── Download callbacks ───────────────────────────────────────────────────

    @Override
    public void onDownloadStarted(int id) {
        Logger.debug(this, "fetch: onDownloadStarted");
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "download";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Download channel", NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download")
                .setSmallIcon(R.drawable.ic_logo);
        // Tapping the notification opens MyDownloadsActivity.
        builder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MyDownloadsActivity.class), 0));
        downloadId    = id;
        downloadStatus = Status.ADDED.getValue();
        Logger.info("Download added with id: " + downloadId);
        DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                Long.valueOf(Long.parseLong(appId)), downloadStatus,
                appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
        buttonsView.setVisibility(View.GONE);
        progressLineView.setVisibility(View.VISIBLE);
        tryDownloadText.setVisibility(View.VISIBLE);
        tryDownloadText.setText(getResources().getText(R.string.try_download));
        Logger.debug(this, "Trying to download, Please wait...");
        // A screen that follows this download, or downloads it again, replaces its earlier listener.
        String appId = this.appId; // the records name this screen's app, as it was when the download began
        // Unregisters the listener an earlier screen or download left for this id, so one id never
        // has two of this screen's listeners.
        CacheCleaner.getInstance().removeListener(downloadListeners.get(id));
        // Each callback acts only when the event's id equals the current downloadId, writes the
        // new status into the field and the lookup record, and refreshes the notification once per
        // event kind. Completed, error, removed, cancelled and deleted unregister the listener;
        // started, paused, resumed, queued and block updates keep it registered.
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onCompleted(Download download) {
                // After marking the download COMPLETED, showInstallButton takes its Install
                // branch, and the installer is then started right away.
                if (download.getId() == downloadId) {
                    AppUtils.notifyDownloadComplete(AppInfoActivity.this);
                    Logger.debug(this, "fetch: onCompleted");
                    CacheCleaner.getInstance().removeListener(this);
                    downloadStatus = Status.COMPLETED.getValue();
                    DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                            Long.valueOf(Long.parseLong(appId)), downloadStatus,
                            appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
                    showInstallButton();
                    installApkFile(appInfoData.getData().getPackageName());
                    progressLineView.setVisibility(View.GONE);
                    tryDownloadText.setVisibility(View.GONE);
                    buttonsView.setVisibility(View.VISIBLE);
                    if (!listenerFired[0]) { listenerFired[0] = true; observeDownloadNotification(notificationManager, builder); }
                }
            }

            @Override
            public void onError(Download download, Error error, Throwable throwable) {
                // Marks the download FAILED, restores the buttons and cancels the notification
                // whose id equals downloadId.
                if (download.getId() == downloadId) {
                    super.onError(download, error, throwable);
                    CacheCleaner.getInstance().removeListener(this);
                    showToast("Failed to download, please try again.");
                    downloadStatus = Status.FAILED.getValue();
                    DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                            Long.valueOf(Long.parseLong(appId)), downloadStatus,
                            appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
                    buttonsView.setVisibility(View.VISIBLE);
                    progressLineView.setVisibility(View.GONE);
                    tryDownloadText.setVisibility(View.GONE);
                    try {
                        Objects.requireNonNull(notificationManager).cancel(downloadId);
                    } catch (NullPointerException e) {
                        Logger.debug(this, "NotifManager is null", e);
                    }
                }
            }

            @Override
            public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {
                if (download.getId() == downloadId) {
                    // Progress comes from the reported block rather than from the whole download.
                    downloadProgress.setProgress(downloadBlock.getProgress());
                }
            }

            @Override
            public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
                // Changes the waiting text to the started text and records DOWNLOADING.
                if (downloadId == download.getId()) {
                    Logger.debug(this, "fetch: onStarted");
                    tryDownloadText.setText(getResources().getText(R.string.download_started));
                    downloadStatus = Status.DOWNLOADING.getValue();
                    DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                            Long.valueOf(Long.parseLong(appId)), downloadStatus,
                            appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
                    if (!listenerFired[1]) { listenerFired[1] = true; observeDownloadNotification(notificationManager, builder); }
                }
            }

            @Override
            public void onPaused(Download download) {
                // Records PAUSED; the progress row stays visible.
                if (download.getId() == downloadId) {
                    super.onPaused(download);
                    Logger.debug(this, "fetch: onPaused");
                    downloadStatus = Status.PAUSED.getValue();
                    DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                            Long.valueOf(Long.parseLong(appId)), downloadStatus,
                            appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
                    if (!listenerFired[2]) { listenerFired[2] = true; observeDownloadNotification(notificationManager, builder); }
                }
            }

            @Override
            public void onRemoved(Download download) {
                // Records REMOVED and unregisters; the progress row and buttons keep their current
                // visibility.
                if (download.getId() == downloadId) {
                    super.onRemoved(download);
                    Logger.debug(this, "fetch: onRemoved");
                    CacheCleaner.getInstance().removeListener(this);
                    downloadStatus = Status.REMOVED.getValue();
                    DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                            Long.valueOf(Long.parseLong(appId)), downloadStatus,
                            appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
                    if (!listenerFired[3]) { listenerFired[3] = true; observeDownloadNotification(notificationManager, builder); }
                }
            }

            @Override
            public void onResumed(Download download) {
                // Records DOWNLOADING again.
                if (download.getId() == downloadId) {
                    super.onResumed(download);
                    Logger.debug(this, "fetch: onResumed");
                    downloadStatus = Status.DOWNLOADING.getValue();
                    DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                            Long.valueOf(Long.parseLong(appId)), downloadStatus,
                            appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
                    if (!listenerFired[4]) { listenerFired[4] = true; observeDownloadNotification(notificationManager, builder); }
                }
            }

            @Override
            public void onCancelled(Download download) {
                // Records CANCELLED, unregisters and restores the buttons; this is where a tap on
                // the cancel button shows its result.
                if (download.getId() == downloadId) {
                    Logger.debug(this, "fetch: onCancelled");
                    CacheCleaner.getInstance().removeListener(this);
                    downloadStatus = Status.CANCELLED.getValue();
                    DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                            Long.valueOf(Long.parseLong(appId)), downloadStatus,
                            appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
                    buttonsView.setVisibility(View.VISIBLE);
                    progressLineView.setVisibility(View.GONE);
                    tryDownloadText.setVisibility(View.GONE);
                    if (!listenerFired[5]) { listenerFired[5] = true; observeDownloadNotification(notificationManager, builder); }
                }
            }

            @Override
            public void onDeleted(Download download) {
                // Records DELETED, unregisters and restores the buttons like onCancelled.
                if (download.getId() == downloadId) {
                    Logger.debug(this, "fetch: onDeleted");
                    CacheCleaner.getInstance().removeListener(this);
                    downloadStatus = Status.DELETED.getValue();
                    DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                            Long.valueOf(Long.parseLong(appId)), downloadStatus,
                            appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
                    buttonsView.setVisibility(View.VISIBLE);
                    progressLineView.setVisibility(View.GONE);
                    tryDownloadText.setVisibility(View.GONE);
                    if (!listenerFired[6]) { listenerFired[6] = true; observeDownloadNotification(notificationManager, builder); }
                }
            }

            @Override
            public void onQueued(Download download, boolean waitingOnNetwork) {
                // Records QUEUED whether or not the download is waiting on the network.
                if (download.getId() == downloadId) {
                    super.onQueued(download, waitingOnNetwork);
                    Logger.debug(this, "fetch: onQueued");
                    downloadStatus = Status.QUEUED.getValue();
                    DownloadItemLookup.put(Long.valueOf(downloadId), new DownloadEntry(
                            Long.valueOf(Long.parseLong(appId)), downloadStatus,
                            appInfoData.getData().getName(), appInfoData.getData().getPackageName()));
                    if (!listenerFired[7]) { listenerFired[7] = true; observeDownloadNotification(notificationManager, builder); }
                }
            }
        };
        // Stored by id so the next onDownloadStarted for this id can unregister it.
        downloadListeners.put(id, downloadListener);
        CacheCleaner.getInstance().addListener(downloadListener);
    }

    /**
     * When the installer cannot be started, the download folder is opened instead; if that also
     * fails, both errors are logged and nothing is shown to the user.
     */
    private void installApkFile(String app) {
        logEvent("AppInfo", "Trying to open: " + app);
        try {
            AppUtils.installApk(this, app);
        } catch (Exception e) {
            Logger.debug(this, "Could not try to install app.", e);
            try {
                AppUtils.openDownloadFolder(this, app);
            } catch (Exception e2) {
                Logger.error(this, "Could not open directory at all\nFirst exception: " + e.getMessage(), e2);
            }
        }
    }

    /**
     * Marks the notification ongoing, then asks the repository for the active and downloading
     * counts; the result arrives in the lambda and goes to updateDownloadNotification.
     */
    private void observeDownloadNotification(NotificationManager mNotifyManager, NotificationCompat.Builder builder) {
        builder.setOngoing(true);
        dataLoader.countActiveDownloads((countActive, countDownloading) ->
                updateDownloadNotification(builder, mNotifyManager, countActive, countDownloading));
    }

    /**
     * Posts the summary under the fixed id 133 while any download is running and cancels it when
     * none is. Example: 3 active and 1 downloading posts "Total active:3 /Downloading:1"; 2 active
     * and 0 downloading removes it. The result is always true.
     */
    private Boolean updateDownloadNotification(NotificationCompat.Builder builder,
                                               NotificationManager mNotifyManager,
                                               Integer countActive, Integer countDownloading) {
        Logger.debug(this, "Number of active downloads: " + countActive);
        Notification notification = builder.setContentTitle("Appshelf downloading...")
                .setContentText("Total active:" + countActive + " /Downloading:" + countDownloading)
                .setSmallIcon(R.drawable.ic_logo)
                .build();
        if (countDownloading != 0) {
            mNotifyManager.notify(133, notification);
        } else {
            mNotifyManager.cancel(133);
        }
        return true;
    }

    /**
     * Starting the download failed, so the buttons come back and the progress row hides.
     */
    @Override
    public void onDownloadError(Throwable throwable) {
        Logger.debug(this, "Failed to start downloading", new Exception(throwable));
        showToast("Failed to start downloading");
        buttonsView.setVisibility(View.VISIBLE);
        progressLineView.setVisibility(View.GONE);
        tryDownloadText.setVisibility(View.GONE);
    }

    /**
     * Only code 0 from the storage request is handled, and only the first result is checked; that
     * is WRITE_EXTERNAL_STORAGE, the first permission in the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else {
                showToast("We need your permission to download.");
            }
        }
    }

    /**
     * Disposes the repository; listeners registered with CacheCleaner stay there until their
     * download ends or is replaced.
     */
    @Override
    protected void onDestroy() {
        logEvent(this.getLocalClassName(), "AppInfo closed");
        if (dataLoader != null) dataLoader.dispose();
        super.onDestroy();
    }

    /**
     * While a fragment is shown in mainFrame, back only hides the frame and leaves the fragment
     * attached. Otherwise, or when views were never set up, back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        logEvent("AppInfo", "BackPressed");
        if (mainFrame != null) {
            if (mainFrame.getVisibility() == View.VISIBLE) {
                mainFrame.setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
