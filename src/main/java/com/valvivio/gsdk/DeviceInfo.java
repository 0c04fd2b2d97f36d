/*
 * Collects the device and app facts the back end is sent: a persistent random id, IMEI, OAID,
 * Android id, version code, signing-certificate hash, network type and channel class. init stores
 * the application context and starts OAID retrieval through OaidHandler. Every getter but getOaid,
 * getPlatform and getCountDownLatch reads that context, so calling one before init throws
 * NullPointerException. Each getter that can fail returns a fallback ("", 0 or "none") instead of
 * throwing.
 */
package com.valvivio.gsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valvivio.gsdk.utils.OaidHandler;

import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * What login and the reports tell the back end about this device. init must run before the
 * getters, except getCountDownLatch, which login waits on for the OAID.
 */
public class DeviceInfo {
    /**
     * Starts at one and is final, so once released it stays open for the rest of the process; this
     * class never counts it down itself.
     */
    private static final CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * The application context, not the activity, is kept so this static field does not hold the
     * activity alive.
     */
    private static Context context;
    private static OaidHandler oaidHandler;

    public static void init(Activity activity) {
        context = activity.getApplicationContext();
        // Each init replaces the handler, and getOaid reads from the newest one.
        oaidHandler = new OaidHandler();
        oaidHandler.InitMiit(activity);
    }

    public static CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    /**
     * A random id made on the first call and kept in the app's preferences, so it stays the same
     * across launches.
     */
    public static synchronized String getDeviceID() {
        // Synchronized so two first calls cannot each generate and store a different id.
        SharedPreferences prefs = context.getSharedPreferences("LWSDK", Context.MODE_PRIVATE);
        // A missing key reads as "", which is what triggers generating a new id.
        String deviceId = prefs.getString("device_id", "");
        if (deviceId.isEmpty()) {
            // The 36-character UUID form minus its four dashes leaves 32 hex characters.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a later call in this process finds the id.
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Empty unless the app holds READ_PHONE_STATE and the system still hands the IMEI out.
     */
    public static String getImei() {
        // Checked first because reading the IMEI without this permission throws; the catch below
        // covers systems that refuse it even with the permission.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            Log.e("LWSDK", "imei: " + e.getMessage());
            return "";
        }
    }

    public static String getOaid() {
        // Empty before init has created the handler.
        return oaidHandler == null ? "" : oaidHandler.getOaids();
    }

    public static String getAndroidID() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    public static int getVersionCode() {
        try {
            // Asking for the app's own package normally succeeds; 0 only marks the lookup failing.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The SHA-1 of the package's signing certificate as upper-case hex, or empty when the package
     * has none.
     */
    public static String getSha1Sign() {
        try {
            // Only the first signature is hashed, even if the package has several.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two upper-case digits, so the 20-byte SHA-1 gives 40
                // characters; byte -1 prints as "FF", byte 10 as "0A".
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e("LWSDK", "sha1: " + e.getMessage());
            return "";
        }
    }

    public static String getNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected yet, both report "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, ethernet included, reports "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getPlatform() {
        return "android";
    }

    /**
     * The application's meta-data CHANNEL_CLASS, empty when it is absent.
     */
    public static String getChannelClass() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, and getString gives null when the
            // value is not a string, such as a numeric entry.
            String channelClass = info.metaData == null ? null : info.metaData.getString("CHANNEL_CLASS");
            return channelClass == null ? "" : channelClass;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
