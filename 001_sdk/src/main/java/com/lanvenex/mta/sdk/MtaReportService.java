/*
 * Android service that holds the live GUID and sends reports. onCreate publishes the instance in a
 * static field, which onDestroy clears, and builds a GuidDataMng that calls back into
 * getGuidState. Each start does three things: it restores the saved init parameters if needed; it
 * starts a GUID fetch when none is known, or rebinds a saved GUID whose PT differs from the
 * current one; and it sends the init event once. Reports run one at a time on a single worker
 * thread, which builds the JSON body and posts it to the statistics host.
 */
package com.lanvenex.mta.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Loads the box GUID and posts the statistics reports. KtcpMtaSdk defers to the running instance.
 */
public class MtaReportService extends Service implements GuidDataMng.GuidGetCallback {
    private static final String TAG = "MtaReportService";

    /**
     * Set in onCreate and cleared in onDestroy, so callers get null whenever no service is
     * running.
     */
    private static MtaReportService instance = null;

    // 是否已打开系统设置的写入授权界面
    public boolean isShowWriteSetting = false;

    private GuidDataMng guidDataMng;
    private volatile String boxGuid = "";
    private volatile boolean isOpenLog = false;
    /**
     * One thread keeps reports in order and off the main thread. It is shut down in onDestroy,
     * after which execute throws RejectedExecutionException.
     */
    private final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    public static MtaReportService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Copies a log flag that may have been set before the service existed.
        isOpenLog = ConstUtils.isOpenMtaLog;
        guidDataMng = new GuidDataMng(this, this);
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConfigDataMng config = ConfigDataMng.getInstance();
        // When this process's config has not been initialised, it is rebuilt from the JSON that
        // saveUserInitParam stored.
        if (!config.getIsInitUser()) {
            config.initUserSaveParam(GuidDataMng.getStringForKey(this, GuidDataMng.USER_INIT_PARAM, ""));
        }

        if (!guidDataMng.isHasGUID()) {
            guidDataMng.startCheckGUID(true);
        } else {
            String guidPt = GuidDataMng.getStringForKey(this, GuidDataMng.BOX_PT, "");
            if (!TextUtils.isEmpty(GuidDataMng.getStringForKey(this, GuidDataMng.BOX_GUID, ""))
                    && !config.getPT().equalsIgnoreCase(guidPt)) {
                Log.d(TAG, "guid pt: " + guidPt + " is not pt: " + config.getPT() + ", bind the new pt");
                guidDataMng.startCheckGUID(false);
            }
        }

        if (ConstUtils.isInitReport) {
            // The flag is cleared before the report is queued, so a second start does not send the
            // init event again.
            ConstUtils.isInitReport = false;
            reportMtaData(ConstUtils.EVENT_ID_SDK_INIT);
        }
        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        reportExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void getGuidState(String guid, String secret, boolean isNewGuid) {
        Log.d(TAG, "getGuidState, guid: " + guid + ", isNewGuid: " + isNewGuid);
        // This callback can arrive from another thread, which is why boxGuid is volatile.
        boxGuid = guid;
    }

    public String getBoxGuid() {
        // The value from the callback wins. Before it arrives, the saved BOX_GUID preference
        // answers, or "" when nothing is saved.
        if (!TextUtils.isEmpty(boxGuid)) {
            return boxGuid;
        }
        return GuidDataMng.getStringForKey(this, GuidDataMng.BOX_GUID, "");
    }

    public String getBoxQua(String pr) {
        return GuidDataMng.genSelfMtaQUA(this, false, pr);
    }

    public void openMtaLog(boolean isOpen) {
        isOpenLog = isOpen;
    }

    /**
     * Posts the data with the app key, GUID and QUA to the statistics host, off the main thread.
     */
    public void reportMtaData(final String data) {
        reportExecutor.execute(new Runnable() {
            @Override
            public void run() {
                postReport(data);
            }
        });
    }

    private void postReport(String data) {
        HttpURLConnection http = null;
        try {
            JSONObject report = new JSONObject();
            // Every report carries the app key, the GUID, a QUA built with an empty PR, and the
            // caller's data string as it is.
            report.put("key", ConfigDataMng.getInstance().getAppKey());
            report.put("guid", getBoxGuid());
            report.put("qua", getBoxQua(""));
            report.put("data", data);
            String body = report.toString();
            // The full body, app key included, is logged only while isOpenLog is on.
            if (isOpenLog) {
                Log.d(TAG, "reportMtaData, report: " + body);
            }

            URL url = new URL("http://" + ConfigDataMng.getInstance().getMTAHost() + "/mta/report");
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = http.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int resCode = http.getResponseCode();
            // The response body is never read, only closed. A non-200 code is just logged.
            InputStream input = resCode == 200 ? http.getInputStream() : http.getErrorStream();
            if (input != null) {
                input.close();
            }
            Log.d(TAG, "reportMtaData, resCode: " + resCode);
        } catch (Exception ex) {
            // Failures are logged and the report is dropped, with no retry.
            Log.e(TAG, "reportMtaData, ex: " + ex.toString());
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
