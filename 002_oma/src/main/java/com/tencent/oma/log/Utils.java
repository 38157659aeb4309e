/*
 * Static helpers with three jobs. They classify and check the active network through
 * ConnectivityManager, URL-encode text as UTF-8, and prepare a file path for writing.
 */
package com.tencent.oma.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

    /**
     * A short name of the active network's class: wifi, ethernet, 2g, 3g, 4g, mobile, or none when
     * no network is connected.
     */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that is present but not connected, for example one still connecting, also
        // gives "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                // Only mobile goes on to the subtype switch; any other type gives "unknown".
                break;
            default:
                return "unknown";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            default:
                // Any subtype not listed above, including newer ones, gives "mobile".
                return "mobile";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which both callers treat as no network.
        return connMng == null ? null : connMng.getActiveNetworkInfo();
    }

    /**
     * The report body is sent URL-encoded as UTF-8.
     */
    public static String encode(String data) throws UnsupportedEncodingException {
        return URLEncoder.encode(data, "UTF-8");
    }

    /**
     * Makes the parent folders of the path.
     *
     * @throws IOException where the file can't be written
     */
    public static File getExternalFullFileForWrite(String path) throws IOException {
        File file = new File(path);
        // getAbsoluteFile gives a bare name such as "a.log" the working directory as its parent,
        // instead of null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // The result of mkdirs is ignored; the canWrite check below catches a failure.
            parent.mkdirs();
        }
        // Throws when an existing file is read-only or the folder is missing or unwritable. A file
        // that does not exist yet is fine.
        if ((file.exists() && !file.canWrite()) || parent == null || !parent.canWrite()) {
            throw new IOException("can't write " + path);
        }
        return file;
    }
}
