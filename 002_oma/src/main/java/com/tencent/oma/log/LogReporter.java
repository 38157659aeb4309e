/*
 * Reporter that uploads only while Wi-Fi is available and sends empty JSON records encoded by
 * Utils.encode.
 */
package com.tencent.oma.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class LogReporter extends LogReporterBase {

    private final Context context;

    /**
     * Takes the directory before the URL, the reverse of the base constructor, so callers must
     * keep this order.
     */
    public LogReporter(Context context, String logDir, String logReportUrl) {
        super(context, logReportUrl, logDir);

        this.context = context;
    }

    @Override
    boolean canReport() {
        return isWifiEnable(context);
    }

    private static boolean isWifiEnable(Context context) {
        ConnectivityManager connMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or missing Wi-Fi info counts as no Wi-Fi.
        NetworkInfo wifi = connMng == null ? null : connMng.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isAvailable();
    }

    @Override
    JSONObject createRecord() {
        return new JSONObject();
    }

    @Override
    String encode(String data) {
        try {
            return Utils.encode(data);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
