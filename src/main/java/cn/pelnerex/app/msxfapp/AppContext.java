/*
 * Sets itself as the static instance when the process starts, then copies the package name, label,
 * version and channel into a private SharedPreferences file that getProperty and setProperty read
 * and write. Other classes reach it through getInstance, so its members are usable only once
 * onCreate has run. Network and phone-number questions ask system services afresh on each call.
 * The install id is kept as one of the properties, so it outlives the process.
 */
package cn.pelnerex.app.msxfapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import cn.pelnerex.app.msxfapp.common.Logger;

import java.util.UUID;

/**
 * The Application. It keeps the app properties, which persist across restarts, and answers
 * questions about the device: network, install id, phone number and other installed apps.
 */
public class AppContext extends Application {

    private static final String TAG = "AppContext";
    private static final String PREFS_NAME = "msxfapp_properties";
    private static final String UUID_KEY = "cn_app_uuid";
    private static final String CHANNEL_META_KEY = "CHANNEL";
    private static final String DEFAULT_CHANNEL = "default";

    private static AppContext instance;

    /**
     * Opened lazily by getProperties on first use and then reused for every read and write.
     */
    private SharedPreferences properties;

    /**
     * The running Application, or null before its onCreate.
     */
    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Runs on every start, so the app properties are rewritten from the installed package each
        // time and follow an update's new version.
        initAppProperties();
    }

    private SharedPreferences getProperties() {
        if (properties == null) {
            properties = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return properties;
    }

    /**
     * Fills appVersionName, appVersionCode, appName, appPackageName and appChannelName from the
     * installed package and the manifest's CHANNEL meta-data.
     */
    private void initAppProperties() {
        String packageName = getPackageName();
        setProperty("appPackageName", packageName);
        // loadLabel returns a CharSequence; String.valueOf turns it into plain text for storage.
        setProperty("appName", String.valueOf(getApplicationInfo().loadLabel(getPackageManager())));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            // A missing versionName is stored as "" rather than passed as null, because
            // setProperty treats null as removing the key.
            setProperty("appVersionName", info.versionName == null ? "" : info.versionName);
            // PackageInfoCompat gives the version code as one long, e.g. a plain code 42 is stored
            // as "42".
            setProperty("appVersionCode", String.valueOf(PackageInfoCompat.getLongVersionCode(info)));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, "package info not found: " + e.getMessage());
        }
        // Runs even when the version lookup failed, so appChannelName is set on every start.
        setProperty("appChannelName", readChannel(packageName));
    }

    private String readChannel(String packageName) {
        try {
            // GET_META_DATA is needed here; without it appInfo.metaData comes back null.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                // Bundle.get keeps whatever type the manifest gave, e.g. an integer meta-data
                // value 101 becomes "101" through toString; an empty value falls through to
                // "default".
                Object channel = metaData.get(CHANNEL_META_KEY);
                if (channel != null && channel.toString().length() > 0) {
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, "channel not readable: " + e.getMessage());
        }
        return DEFAULT_CHANNEL;
    }

    /**
     * The stored value, or null when the key was never set.
     */
    public String getProperty(String key) {
        return getProperties().getString(key, null);
    }

    /**
     * Stores the value; a null value removes the key.
     */
    public void setProperty(String key, String value) {
        SharedPreferences.Editor editor = getProperties().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply updates the in-memory copy at once and writes the file in the background, so a
        // getProperty right after this call already sees the new value.
        editor.apply();
    }

    @SuppressWarnings("deprecation")
    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, both callers treat the device as offline.
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * One of "none", "wifi", "ethernet", "2g", "3g", "4g", "5g", "mobile" (a mobile network of
     * unknown generation) or "unknown".
     */
    @SuppressWarnings("deprecation")
    public String getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only mobile connections are narrowed by subtype, e.g. TYPE_MOBILE with NETWORK_TYPE_LTE
        // gives "4g"; any transport type not listed here gives "unknown".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                return getMobileGeneration(info.getSubtype());
            default:
                return "unknown";
        }
    }

    /**
     * Groups TelephonyManager subtypes by generation; IWLAN is counted as "4g", and any subtype
     * not listed falls to "mobile".
     */
    private static String getMobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }

    /**
     * A random id made on first use and kept in the properties, so it stays the same until the
     * app's data is cleared.
     */
    public synchronized String getUUID() {
        // The method is synchronized so two first calls on different threads cannot each create
        // and store a different id; an empty stored value is treated like no value.
        String uuid = getProperty(UUID_KEY);
        if (uuid == null || uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            setProperty(UUID_KEY, uuid);
        }
        return uuid;
    }

    /**
     * The line 1 number, or "" without READ_PHONE_STATE / READ_PHONE_NUMBERS or when the SIM does
     * not tell it.
     */
    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public String getMobileNumber() {
        // Either permission is enough for this check: READ_PHONE_NUMBERS exists only on newer
        // systems, READ_PHONE_STATE on older ones as well.
        boolean permitted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (!permitted) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            Logger.debug(TAG, "getMobileNumber: " + e.getMessage());
            return "";
        }
    }

    public boolean isAppInstalled(Context context, String packageName) {
        // A null or empty name is answered false without asking the package manager.
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            // Flags 0 asks only whether the package is known; NameNotFoundException means it is
            // not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the package's launcher activity. Returns false when it has none.
     */
    public boolean launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // Needed because context may be the Application rather than an Activity, and starting an
        // activity from a non-activity context without NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
