/*
 * Runs a background thread that, once a minute, uploads all but one file of a log directory by
 * HTTP POST and deletes each file after every batch of it has been accepted. Subclasses decide
 * when reporting is allowed, which JSON object wraps each batch and how the body is encoded. The
 * meta map supplies the request headers and may be changed by the setters while the thread runs.
 * stopThread only clears a flag that is checked before each pass.
 */
package com.tencent.oma.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.oma.log.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report local logs to remote by POST
 */
public abstract class LogReporterBase extends Thread {

    /**
     * Lines per POST: a 25-line file goes out as posts of 10, 10 and 5 lines.
     */
    private static final int SEND_BATCH_LINE_COUNT = 10;
    /**
     * The loop scans once a minute.
     */
    private static final long ONE_MINUTE_IN_MILLS = 1000 * 60;

    protected String logReportUrl;
    protected String logDir;
    protected Context context;

    /**
     * Volatile so that run sees the flag cleared by stopThread from another thread.
     */
    private volatile boolean isRunning;
    /**
     * Sent as HTTP headers on every POST; synchronized because setters may write it while the
     * reporter thread reads it.
     */
    protected Map<String, String> meta = Collections.synchronizedMap(new HashMap<String, String>());

    public LogReporterBase(Context context, String logReportUrl, String logDir) {
        this.context = context;
        this.logReportUrl = logReportUrl;
        this.logDir = logDir;
        // Seeds the appver and ostype headers; a later setOstype call overwrites the default.
        init();
    }

    private void init() {
        setAppVersion();
        setOstype("1");
    }

    /**
     * Returns the manifest version name, or null when the package lookup fails or finds nothing.
     */
    private static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo == null) {
                return null;
            }
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Closes each non-null argument and swallows IOExceptions, so one failure does not stop the
     * rest.
     */
    public static void close(Closeable... params) {
        for (Closeable it : params) {
            try {
                if (it != null) {
                    it.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    public void setAppKey(String appkey) {
        meta.put("appkey", appkey);
    }

    public void setAppid(String appid) {
        meta.put("appid", appid);
    }

    public void setModule(String module) {
        meta.put("module", module);
    }

    private void setAppVersion() {
        meta.put("appver", getAppVersion(context));
    }

    public void setOstype(String ostype) {
        meta.put("ostype", ostype);
    }

    public void setSdkVersion(String sdkVersion) {
        meta.put("sdkver", sdkVersion);
    }

    public void startThread() {
        this.isRunning = true;
        // Thread.start can run only once per instance, so a reporter stopped by stopThread cannot
        // be restarted by calling this again.
        this.start();
    }

    public void stopThread() {
        this.isRunning = false;
    }

    abstract boolean canReport();

    abstract JSONObject createRecord();

    abstract String encode(String data);


    private static void setHeader(HttpURLConnection conn, Map<String, String> header) {
        if (header != null) {
            // Iterating a synchronized map needs the map's own lock, which blocks setter writes
            // during the copy.
            synchronized (header) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * @return response body
     */
    private static String doPostMsg(String urlStr, String body, Map<String, String> header,
                                    final AtomicBoolean isOk) throws IOException {

        Log.d("http request url : " + urlStr);

        // Content-Length below counts these UTF-8 bytes rather than the body's characters; a null
        // body throws here.
        final byte[] postData = body.getBytes(Charset.forName("UTF-8"));
        URL url = new URL(urlStr);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Three-second limits on connect and read stop a stalled server from holding the reporter
        // thread for long.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);

        setHeader(conn, header);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
        conn.setUseCaches(false);

        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(postData);
            dos.flush();

            Log.d("http response code : " + conn.getResponseCode());
            // Only status 200 counts as success; for any other code the error body is still read.
            isOk.set(conn.getResponseCode() == HttpURLConnection.HTTP_OK);

            InputStream is = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getInputStream()
                    : conn.getErrorStream();
            if (is == null) {
                // an error without a body
                return "";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped, so a multi-line response comes back as one joined
                // string.
                response.append(line);
            }
            reader.close();
            return response.toString();
        } finally {
            close(dos);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * @return true: send success, file status has changed
     */
    private boolean sendFile(File logFile) {
        Closeable closeable = null;
        // The same object is reused for every batch with detail replaced each time, so any other
        // fields set by createRecord repeat in each post.
        final JSONObject request = createRecord();
        if (request == null) {
            return false;
        }
        try {
            FileInputStream fis = new FileInputStream(logFile);
            InputStreamReader isw = new InputStreamReader(fis, "utf-8");
            BufferedReader br = new BufferedReader(isw);
            closeable = br;

            JSONArray detailArray = new JSONArray();
            String line;
            while ((line = br.readLine()) != null) {
                detailArray.put(line);
                if (detailArray.length() >= SEND_BATCH_LINE_COUNT) {
                    request.put("detail", detailArray);
                    // A failed batch abandons the file at once; the file stays on disk and is read
                    // again from its first line on the next pass.
                    if (!doSend(request)) {
                        return false;
                    }
                    detailArray = new JSONArray();
                }
                try {
                    // Pauses after every line read, so a 25-line file takes at least 7.5 seconds
                    // of sleeps to send.
                    Thread.sleep(300);
                } catch (InterruptedException ignore) {
                }
            }
            //send last batch
            if (detailArray.length() > 0) {
                request.put("detail", detailArray);
                if (!doSend(request)) {
                    return false;
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e("File " + logFile.getPath() + " doesn't exist", e);
            return false;
        } catch (IOException e) {
            Log.e(e.toString(), e);
        } catch (JSONException e) {
            Log.e(e.toString(), e);
        } finally {
            if (closeable != null) {
                close(closeable);
            }
        }
        // Reached after a logged IOException or JSONException, so the file is kept.
        return false;
    }

    /**
     * @return true send and response code is 200, false otherwise
     */
    private boolean doSend(JSONObject request) throws IOException {
        // Whenever doPostMsg returns normally, it has set this flag from the status code; failures
        // before that point throw instead.
        AtomicBoolean isOk = new AtomicBoolean(true);
        // The response body is ignored; only the status code decides success.
        doPostMsg(logReportUrl, encode(request.toString()), meta, isOk);
        return isOk.get();
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                File d = new File(logDir);
                File[] logs = d.listFiles();

                if (logs != null && logs.length > 1 && canReport()) {
                    // Sorts by name in descending string order. For example, flog0, flog1, flog2
                    // and flog10 become flog2, flog10, flog1, flog0, so flog0 is the file left
                    // unsent.
                    Arrays.sort(logs, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return -lhs.getName().compareTo(rhs.getName());
                        }
                    });

                    //the last file in sorted order is not sent
                    final int size = logs.length - 1;
                    for (int i = 0; i < size; i++) {
                        File fileToSend = logs[i];
                        Log.d("Start sending log file " + fileToSend.getPath());
                        if (sendFile(fileToSend)) {
                            // A file is deleted only after all its batches succeed; a failed
                            // delete ends the pass, and that file is sent again on the next scan.
                            boolean success = fileToSend.delete();
                            if (!success) {
                                Log.e("delete log file failed");
                                break;
                            } else {
                                Log.d("Successfully send log file " + fileToSend.getPath());
                            }
                        } else { //report file fail
                            // A send failure also ends the pass, leaving later files for the next
                            // minute.
                            break;
                        }
                    }
                }
                Thread.sleep(ONE_MINUTE_IN_MILLS);
            } catch (InterruptedException ignore) {
            } catch (Throwable throwable) {
                // Interrupts are ignored and other failures are only logged, so only stopThread
                // ends the loop.
                Log.e(throwable.toString(), throwable);
            }
        }
    }
}
