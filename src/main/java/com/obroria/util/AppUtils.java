/*
 * Static helpers with no state of their own, used across the screens. Downloaded APKs are found by
 * package name under CacheCleaner's download directory and handed to other apps as FileProvider
 * content URIs. The network observable emits on the main thread and stops listening when disposed.
 * The stop check makes its HTTP request on an IO thread and turns every failure into false.
 */
package com.obroria.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.google.gson.JsonParser;
import com.obroria.R;
import com.obroria.api.ApiClient;

import java.io.File;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helpers the screens share: visibility, number formats, permissions, the store, installing a
 * downloaded APK, the download notification and the network checks.
 */
public class AppUtils {

    /**
     * The same string is the notification channel id and, through its hashCode, the notification
     * id.
     */
    private static final String CHANNEL_ID = "downloads";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Bytes in a short form, e.g. 12345678 gives "11.8 MB".
     */
    public static String formatSize(long bytes) {
        // Zero and negative sizes also take this branch, e.g. 0 gives "0 B".
        if (bytes < 1024) return bytes + " B";
        // The unit index is the base-1024 logarithm rounded down: 1536 bytes gives 1, so 1536 /
        // 1024 = 1.5 with the letter at index 0, "1.5 KB".
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /**
     * A count in a short form, e.g. "1500" gives "1.5K" and "2300000" gives "2.3M". Text that is
     * not a number is returned as it is.
     */
    public static String formatNumber(String number) {
        long value;
        try {
            value = Long.parseLong(number);
        } catch (NumberFormatException e) {
            return number;
        }
        // Values below 1000, negatives included, are printed whole, e.g. "999" stays "999".
        if (value < 1000) return String.valueOf(value);
        // Each three decimal digits raise the unit: 2300000 has a log10 of about 6.36, which
        // divided by 3 gives 2, so 2300000 / 1000^2 = 2.3 with the letter at index 1, "M".
        int unit = (int) (Math.log10(value) / 3);
        return String.format(Locale.US, "%.1f%c", value / Math.pow(1000, unit), "KMGTPE".charAt(unit - 1));
    }

    /**
     * Stops at the first permission not granted. An empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether something on the device handles a store link.
     */
    public static boolean canOpenStore(Context context) {
        return marketIntent(context.getPackageName()).resolveActivity(context.getPackageManager()) != null;
    }

    public static void openMarket(Context context, String packageName) {
        context.startActivity(marketIntent(packageName));
    }

    public static void openMarketInBrowser(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }

    private static Intent marketIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /**
     * Hands <download dir>/<package>/<package>.apk to the system installer.
     */
    public static void installApk(Context context, String packageName) {
        // The authority is this app's package name plus ".provider". FileProvider throws
        // IllegalArgumentException if that provider's paths do not cover the file.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile(packageName));
        // The read grant lets the installer open the content URI. NEW_TASK is needed when context
        // is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the folder the APK was downloaded to, where the user can open it by hand.
     */
    public static void openDownloadFolder(Context context, String packageName) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
                apkFile(packageName).getParentFile());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "resource/folder")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static File apkFile(String packageName) {
        return new File(CacheCleaner.getDownloadDirectory() + "/" + packageName + "/" + packageName + ".apk");
    }

    public static void notifyDownloadComplete(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel. Creating a channel that already
            // exists does not make a second one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A fixed id means a later completion replaces the earlier notification instead of adding
        // another.
        manager.notify(CHANNEL_ID.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Download completed")
                .setAutoCancel(true)
                .build());
    }

    /**
     * Whether the device has a connected network: now, and again on each change, delivered on
     * the main thread after subscribe has returned.
     */
    public static Observable<Boolean> observeNetworkState(Context context) {
        Context app = context.getApplicationContext();
        return Observable.<Boolean>create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    emitter.onNext(isConnected(app));
                }
            };
            // The current state is emitted before the receiver is registered, so a subscriber
            // always starts with one value.
            emitter.onNext(isConnected(app));
            app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Disposing the subscription unregisters the receiver. The application context is
            // used, so the registration is not tied to an activity's lifetime.
            emitter.setCancellable(() -> app.unregisterReceiver(receiver));
        }).observeOn(AndroidSchedulers.mainThread());
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network (null) counts as disconnected.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Asks the app's own site whether this app must stop. True only when the site answers so; no
     * network or any error gives false.
     */
    public static Single<Boolean> checkConnectivity(Context context) {
        Context app = context.getApplicationContext();
        // With no connection, && skips the request and the result is false. Any exception from
        // askToStop, such as an IOException or bad JSON, becomes false. The blocking call runs on
        // the IO scheduler.
        return Single.fromCallable(() -> isConnected(app) && askToStop())
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static boolean askToStop() throws Exception {
        Request request = new Request.Builder().url(ApiClient.resolveUrl("https://obroria.com/") + "status.json").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A non-2xx answer gives false. The body must be a JSON object whose "stop" field is a
            // boolean; a missing field raises an exception that checkConnectivity turns into
            // false. try-with-resources closes the response either way.
            return response.isSuccessful()
                    && new JsonParser().parse(response.body().string()).getAsJsonObject().get("stop").getAsBoolean();
        }
    }
}
