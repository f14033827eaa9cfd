package com.obroria.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import com.obroria.model.sync.InstalledApk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Facts about this device, this app and the packages installed on the device.
 */
public class DeviceInfo {

    /**
     * The request code AppInfoActivity.onActivityResult answers as installRequestCode.
     */
    private static final int UNINSTALL_REQUEST_CODE = 1;

    /**
     * Manufacturer and model, e.g. "Google Pixel 7"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * This app's version name; empty if the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(DeviceInfo.class, "Own package not found", e);
            return "";
        }
    }

    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * The packages the user installed (system packages left out), with package name, the SHA-1 of
     * the first signing certificate, version code, label and icon.
     */
    public static List<InstalledApk> getInstalledApks(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<InstalledApk> apks = new ArrayList<>();
        for (PackageInfo info : packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
            if (info.applicationInfo == null
                    || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            InstalledApk apk = new InstalledApk(info.packageName, signatureOf(info),
                    (long) info.versionCode);
            apk.setLabel(info.applicationInfo.loadLabel(packageManager).toString());
            apk.setIcon(info.applicationInfo.loadIcon(packageManager));
            apks.add(apk);
        }
        return apks;
    }

    /**
     * Upper-case hex SHA-1 of the first signature, bytes separated by colons; null when unsigned.
     */
    private static String signatureOf(PackageInfo info) {
        if (info.signatures == null || info.signatures.length == 0) return null;
        Signature signature = info.signatures[0];
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) hex.append(':');
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.error(DeviceInfo.class, "SHA-1 not available", e);
            return null;
        }
    }

    /**
     * Whether this device's SDK reaches the app's minimum; a missing minimum allows it.
     */
    public static boolean isInstallable(Long minSdk) {
        return minSdk == null || Build.VERSION.SDK_INT >= minSdk;
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether versionCode is higher than the installed one's.
     *
     * @throws PackageManager.NameNotFoundException when packageName is not installed
     */
    public static boolean isUpdateAvailable(Context context, String packageName, Long versionCode)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
        return versionCode > info.versionCode;
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Starts the package's launch intent; false when it has none.
     */
    public static boolean openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return false;
        context.startActivity(intent);
        return true;
    }

    /**
     * Opens the system's uninstall screen; its result comes back to the activity under request
     * code 1.
     */
    public static void uninstall(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, UNINSTALL_REQUEST_CODE);
    }

}
