/*
 * Robolectric tests of AppInfoActivity against the shared stub store server. They cover the
 * details and screenshots, retries after failed loads, the permission-gated download and hand-off
 * to the package installer, cancelling, a download that outlives its screen, and the buttons shown
 * for installed apps. Each test opens a screen with open(), which keeps both the activity and its
 * controller, so that recreate() and lifecycle steps act on the same screen. The helpers then wait
 * on view text or visibility. tearDown clears queued failures, the APK delay and the download
 * cache, so one test's files and settings don't reach the next.
 */
package com.obroria.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.obroria.Launcher;
import com.obroria.stubserver.StoreServer;
import com.obroria.util.CacheCleaner;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.Manifest.permission.*;
import static com.obroria.R.id.*;
import static com.obroria.R.string.*;
import static com.obroria.Launcher.runUntil;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
	/**
	 * The screen under test and its controller. open() replaces both, and a test may set a back to
	 * an earlier screen to act on it.
	 */
	private Activity a;
	private ActivityController<AppInfoActivity> screen;

	@Before
	public void setUp() throws Exception {
		StoreServer.startShared();
		StoreServer.failNext(0);
		Launcher.installProviders();
	}

	@After
	public void tearDown() {
		StoreServer.failNext(0);
		StoreServer.apkDelayMillis = 0;
		CacheCleaner.getInstance().clear();
	}

	/** As HomeFragment and SearchFragment open it. */
	private void open(String id, String pkg) {
		// The intent carries appID and packageName. An appID of "0" is how the retry test opens a
		// screen by package alone.
		Intent intent = new Intent(getApplication(), AppInfoActivity.class)
				.putExtra("appID", id).putExtra("packageName", "com.example." + pkg);
		a = (screen = Robolectric.buildActivity(AppInfoActivity.class, intent).setup()).get();
	}

	private static void grant() {
		shadowOf(getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
	}

	private static boolean advance(long millis) {
		// Moves the main looper's clock forward by millis and runs what falls due. It returns true
		// so it can be chained inside a runUntil condition.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return true;
	}

	private void untilShown(int id) {
		runUntil(() -> Launcher.shown(a, id), 20000);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void untilText(int id, String text) {
		runUntil(() -> text(id).equals(text), 20000);
	}

	private void untilRight(int button) {
		untilText(info_activity_btn_right, a.getString(button));
	}

	private static File apk(String pkg) {
		// For mailnest this is <download dir>/com.example.mailnest/com.example.mailnest.apk.
		return new File(CacheCleaner.getDownloadDirectory() + "/com.example." + pkg + "/com.example." + pkg + ".apk");
	}

	@Test
	public void showsDetailsReadMoreAndScreenshots() {
		open("5001", "notes");
		untilText(info_activity_app_name, "Pocket Notes");
		assertEquals("4.38", text(info_activity_rating_big_text));
		assertEquals(5, ((LinearLayout) a.findViewById(info_activity_rating_bar_chart)).getChildCount());
		// Size and download count are formatted by the same rules that AppUtilsTest checks.
		assertEquals("4.5 MB", text(info_activity_download_size_text));
		assertEquals("1.9M", text(info_activity_download_number_text));
		assertEquals("Quillwork Labs", text(info_activity_developer_name));
		assertTrue(text(info_activity_description_summery).startsWith("Quick notes"));
		// Picasso delivers after 200 ms of the clock: advance it.
		runUntil(() -> advance(300) && ((ImageView) a.findViewById(info_activity_app_logo)).getDrawable() != null, 20000);

		click(info_activity_read_more_btn);
		untilShown(app_read_more_text);
		assertTrue(text(app_read_more_text).startsWith("Pocket Notes keeps short notes"));
		a.onBackPressed();
		// Back pops the read-more fragment and hides its frame before the screen is rebuilt.
		assertFalse(Launcher.shown(a, info_activity_main_fram));
		recreate();

		var shots = (RecyclerView) a.findViewById(info_activity_screen_shots_recycler);
		// Measuring and laying out the list creates its view holders. Without this,
		// findViewHolderForAdapterPosition returns null.
		shots.measure(0, 0);
		shots.layout(0, 0, 1080, 1920);
		assertEquals(2, shots.getAdapter().getItemCount());
		// Tapping the second screenshot opens the pager at index 1. The recreate that follows
		// checks the screen still reloads with the pager open.
		shots.findViewHolderForAdapterPosition(1).itemView.performClick();
		untilShown(app_sreen_shot_pager);
		var pager = (ViewPager) a.findViewById(app_sreen_shot_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		recreate();
	}

	/** As the system rebuilds the screen, its fragments with it: it shows the same app again. */
	private void recreate() {
		a = screen.recreate().get();
		untilText(info_activity_app_name, "Pocket Notes");
	}

	@Test
	public void retriesOnceThenShowsRetryViewAndLoadsByPackage() {
		// A single failure is absorbed by the automatic retry. Two failures, as in the 5003 case
		// next, leave the retry view shown.
		StoreServer.failNext(1);
		open("5002", "filebox");
		untilText(info_activity_app_name, "File Box");

		StoreServer.failNext(2);
		open("5003", "chatter");
		untilShown(info_activity_wifi_view);
		// Another app's screen opened on top and left: the retry still loads this screen's app.
		Activity chatter = a;
		open("5002", "filebox");
		untilText(info_activity_app_name, "File Box");
		a = chatter;
		click(info_activity_wifi_txt);
		untilText(info_activity_app_name, "Chatter Lane");
		assertFalse(Launcher.shown(a, info_activity_wifi_view));

		// With no failures queued, the id 4999 still ends on the retry view.
		open("4999", "none");
		untilShown(info_activity_wifi_view);

		// Opened by package: the automatic retry and the retry tap load by package too.
		StoreServer.failNext(1);
		open("0", "tilematch");
		untilText(info_activity_app_name, "Tile Match");
		StoreServer.failNext(2);
		open("0", "tilematch");
		untilShown(info_activity_wifi_view);
		click(info_activity_wifi_txt);
		untilText(info_activity_app_name, "Tile Match");
	}

	@Test
	public void asksPermissionThenDownloadsApkAndHandsItToInstaller() throws Exception {
		open("5004", "mailnest");
		untilRight(download_bottom);
		click(info_activity_btn_right);
		// Without the storage permission the first tap only asks for WRITE_EXTERNAL_STORAGE. The
		// download starts on the tap after the grant.
		assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		grant();
		click(info_activity_btn_right);
		untilRight(install_bottom);
		var body = new String(Files.readAllBytes(apk("mailnest").toPath()), "UTF-8");
		// The expected content is the package's line repeated and cut to 4096 characters, so the
		// file must be written whole and unaltered.
		assertEquals("Stand-in APK body of com.example.mailnest\n".repeat(99).substring(0, 4096), body);
		assertEquals(100, ((NumberProgressBar) a.findViewById(info_activity_progress_horizontal)).getProgress());
		var install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets a content URI under the com.obroria.provider authority, not a file
		// path, and the URI ends in the APK's name.
		assertTrue(install.getDataString().matches("content://com\\.obroria\\.provider/.*/com\\.example\\.mailnest\\.apk"));
	}

	@Test
	public void cancelStopsDownload() {
		grant();
		// A 3000 ms delay on the APK response keeps the download running long enough for the
		// cancel tap.
		StoreServer.apkDelayMillis = 3000;
		open("5007", "skyraider");
		untilRight(download_bottom);
		click(info_activity_btn_right);
		untilShown(info_activity_progress_line_view);
		click(info_activity_cancel_btn);
		untilShown(info_activity_btns_view);
		assertEquals(a.getString(download_bottom), text(info_activity_btn_right));
		assertFalse(apk("skyraider").exists());

		// Downloaded again: the installer is handed the APK once.
		StoreServer.apkDelayMillis = 0;
		click(info_activity_btn_right);
		untilRight(install_bottom);
		// Idling runs any completion work still queued, so a second installer start would be
		// recorded before the null check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void downloadLeftOnItsScreenStillCompletes() {
		grant();
		StoreServer.apkDelayMillis = 1000;
		open("5004", "mailnest");
		untilRight(download_bottom);
		click(info_activity_btn_right);
		untilShown(info_activity_progress_line_view);
		// Pausing, stopping and destroying the controller leaves the screen while the download
		// runs. Completion is then seen only through the notifications and the started installer.
		screen.pause().stop().destroy();
		var notifications = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		// The installer starts, "Download completed" shows and the downloading notification goes.
		runUntil(() -> notifications.size() == 1 && "Download completed".equals(
				notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)), 20000);
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
	}

	/**
	 * Registers com.example.<pkg> with the given long version code in the shadow package manager.
	 * In the test, notes at 320 is offered Open and filebox at 193 is offered Update.
	 */
	private static void install(String pkg, long code) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example." + pkg;
		info.setLongVersionCode(code);
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void installedAppOffersOpenUninstallOrUpdateUnlessSdkTooLow() {
		install("notes", 320);
		var pm = shadowOf(getApplication().getPackageManager());
		var main = new ComponentName("com.example.notes", "com.example.notes.Main");
		// A MAIN/LAUNCHER filter gives the package a launch activity, which Open starts and the
		// assertion compares by component.
		var filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, filter);
		open("5001", "notes");
		untilRight(open_bottom);
		assertEquals(a.getString(uninstall_bottom), text(info_activity_btn_left));
		click(info_activity_btn_right);
		assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
		// The clock moves a second between the two taps, much as CategoryTest's waitTap does
		// before its next tap.
		advance(1000);
		click(info_activity_btn_left);
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(a).getNextStartedActivity().getAction());

		install("filebox", 193);
		open("5002", "filebox");
		untilRight(update_bottom);
		assertEquals(a.getString(open_bottom), text(info_activity_btn_left));

		// soundsketch is not installed, and its screen shows the not-installable error that the
		// test name ties to a device SDK that is too low.
		open("5006", "soundsketch");
		untilShown(info_activity_not_install_error);
	}
}
