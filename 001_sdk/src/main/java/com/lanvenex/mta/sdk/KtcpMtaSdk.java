/*
 * Public entry points of the SDK. init stores the parameters in ConfigDataMng, raises
 * ConstUtils.isInitReport and asks for MtaReportService to start. The other methods forward to
 * that service's singleton once getInstance returns non-null. Otherwise they fall back to stored
 * or generated values, or only log.
 */
package com.lanvenex.mta.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class KtcpMtaSdk {
    private static final String TAG = "KtcpMtaSdk";

    public static void init(Context context, String pr, ArrayList<String> pkgList, String deviceBD,
                            String deviceMD, String pt, String channelId, String grantTag, String mtaKey) {
        Log.d(TAG, "init call!, pt: " + pt + ", chid: " + channelId + ", grantTag: " + grantTag + ", pr: " + pr);
        // Parameters are stored and the flag is set before the service start is requested.
        ConfigDataMng.getInstance().setInitParam(context, pr, pkgList, deviceBD, deviceMD, pt, channelId, grantTag, mtaKey);
        ConstUtils.isInitReport = true;
        startService(context);
    }

    /** 获取盒子唯一标识*/
    public static String getBoxGuid(Context context) {
        String strResult;
        if (MtaReportService.getInstance() != null) {
            strResult = MtaReportService.getInstance().getBoxGuid();
        } else {
            // Before a service instance exists, the guid is read from stored key-value data.
            // TextUtils.isEmpty also treats null as empty, so a missing value returns "".
            strResult = GuidDataMng.getStringForKey(context, "box_guid", "");
            Log.d(TAG, "getBoxGuid, please call KtcpMtaSdk.init() to load data first!");
            if (TextUtils.isEmpty(strResult)) {
                return "";
            }
            Log.d(TAG, "getBoxGuid, get guid from share preference.");
        }
        return strResult;
    }

    public static String getBoxQua(Context context, String pr) {
        String strResult;

        if (MtaReportService.getInstance() != null) {
            strResult = MtaReportService.getInstance().getBoxQua(pr);
        } else {
            // This fallback builds the value without the service; a null or empty result becomes
            // "".
            strResult = GuidDataMng.genSelfMtaQUA(context, false, pr);
            Log.d(TAG, "getBoxQua, please call KtcpMtaSdk.init() to load data first!");
            if (TextUtils.isEmpty(strResult)) {
                return "";
            }
            Log.d(TAG, "getBoxQua, gen qua instance");
        }
        return strResult;
    }

    /** 是否打开日志*/
    public static void openMTALog(Context context, boolean isOpen) {
        // The flag is set even when no service instance exists yet.
        ConstUtils.isOpenMtaLog = isOpen;
        if (MtaReportService.getInstance() != null) {
            MtaReportService.getInstance().openMtaLog(isOpen);
        } else {
            Log.d(TAG, "openMTALog, please call KtcpMtaSdk.init() to load data first!");
        }
    }

    public static void mtaReport(Context context, String data) {
        if (MtaReportService.getInstance() != null) {
            MtaReportService.getInstance().reportMtaData(data);
        } else {
            // Without an instance, data is not forwarded; this call only requests a service start.
            Log.d(TAG, "mtaReport, please call KtcpMtaSdk.init() to load data first!");
            startService(context);
        }
    }

    private static void startService(Context context) {
        Intent reportService = new Intent(context, MtaReportService.class);
        context.startService(reportService);
    }
}
