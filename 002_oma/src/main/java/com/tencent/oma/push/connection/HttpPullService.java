/*
 * Polls a URL on a fixed schedule and hands each push message found in the reply to the
 * MessageListener. startService installs the one shared pullTask on a single-thread scheduled
 * executor; each run holds the network wake lock, sends an empty POST through doPull, and turns a
 * 200 reply into a PushRequest through parseResponse. Non-200 replies and IOExceptions count as
 * failures, and any 200 reply resets the count. After three failures in a row the service stops
 * itself and calls the CloseCallback so its owner can rebuild it. stopService shuts the executor
 * down for good, so pulling again needs a new instance.
 */
package com.tencent.oma.push.connection;

import com.tencent.oma.log.util.Log;
import com.tencent.oma.push.MessageListener;
import com.tencent.oma.push.WakeLock;
import com.tencent.oma.push.message.PushMessage;
import com.tencent.oma.push.message.PushRequest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPullService implements NetworkService {
    private final String pullUrl;
    /**
     * Period between pulls in milliseconds, because startService schedules with
     * TimeUnit.MILLISECONDS.
     */
    private final int pullInterval;
    private MessageListener listener;
    private CloseCallback closeCallback;
    private int connectTimeout = 10 * 1000;
    private int readTimeout = 10 * 1000;

    private ScheduledExecutorService executor;
    /**
     * Volatile guard that startService and stopService set under the instance lock, so a second
     * startService call does not schedule a second periodic task.
     */
    private volatile boolean isTaskInstalled = false;

    private int MAX_SUCCESSIVE_FAILURE = 3;
    /**
     * Counts failed pulls since the last HTTP 200; incFailure compares it against
     * MAX_SUCCESSIVE_FAILURE.
     */
    private int successiveFailure = 0;

    public HttpPullService(String pullUrl, int pullInterval, MessageListener listener,
                           CloseCallback callback) {
        this.pullUrl = pullUrl;
        this.pullInterval = pullInterval;
        this.listener = listener;
        this.closeCallback = callback;
        executor = new ScheduledThreadPoolExecutor(1);
    }

    @Override
    public synchronized void startService() {
        if (isTaskInstalled) {
            // if task is already install
            return;
        }

        Runnable pullTask = getPullTask();
        // The first pull runs after 1000 ms and later ones every pullInterval. With a single
        // thread, runs never overlap, and a pull that overruns is followed at once by the next.
        executor.scheduleAtFixedRate(pullTask, 1000, pullInterval, TimeUnit.MILLISECONDS);
        isTaskInstalled = true;
        Log.i("pull task installed");
    }

    
    private final Runnable pullTask = new Runnable() {
        @Override
        public void run() {

            // Paired with the release in finally, so every run gives the lock back even when
            // doPull throws.
            WakeLock.acquireNetWakeLock();
            try {
                Log.d("Begin to pull message");

                Response r = doPull(pullUrl, "");

                // Success means HTTP 200 only. A 200 whose JSON carries a nonzero code or no msg
                // delivers nothing but still resets the failure count.
                if (r.success) {
                    Log.d("Successful pull push message");
                    PushRequest request = parseResponse(r.response);
                    if (request != null) {
                        List<PushMessage> tmp = new ArrayList<PushMessage>();
                        // The listener takes a list, so the single parsed message is wrapped in
                        // one.
                        tmp.add(request);

                        listener.onReceive(tmp);

                        Log.d("Successful deliver pull message");
                    }

                    if (successiveFailure > 0) {
                        successiveFailure = 0;
                    }
                } else {
                    incFailure();
                    Log.d("pull message error,error message " + r.response);
                }
            } catch (IOException e) {
                incFailure();
                Log.e("Error when pull push message " + e.toString(), e);
            } finally {
                WakeLock.releaseNetWakeLock();
            }

        }
    };

    private Runnable getPullTask() {
        return pullTask;
    }

    /**
     * With the limit of 3, the first two failures only raise the counter. The third reaches 3,
     * stops the service and fires onClose, which in NetworkManager tears down both transports and
     * schedules a fresh start.
     */
    private void incFailure() {
        successiveFailure++;
        if (successiveFailure >= MAX_SUCCESSIVE_FAILURE) {
            // failed too much ,stop this service
            stopService();
            closeCallback.onClose();
        }
    }

    @Override
    public synchronized void stopService() {
        if (isTaskInstalled) {
            isTaskInstalled = false;
            // shutdownNow cancels the periodic task and leaves the executor unable to accept new
            // tasks.
            executor.shutdownNow();
            Log.d("pull service stop");
        }
    }

    /**
     * Sends postBody as a UTF-8 POST and reads the whole reply. The body comes from the input
     * stream on 200 and from the error stream otherwise. The output stream is closed and the
     * connection disconnected in finally, while IOExceptions propagate to the caller.
     */
    public Response doPull(String urlStr, String postBody) throws IOException {
        Log.d("http request url : " + urlStr);
        byte[] postData = postBody.getBytes(Charset.forName("UTF-8"));
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        DataOutputStream dos = null;
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod("POST");
        // The length comes from the encoded bytes, so an empty body sends 0.
        conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
        conn.setUseCaches(false);

        try {
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(postData);
            dos.flush();
            
            Log.d("http response code : " + conn.getResponseCode());
            
            Response r = new Response();
            r.success = (conn.getResponseCode() == 200);

            InputStream is = (r.success) ? conn.getInputStream() : conn.getErrorStream();
            // The error stream can be null, so response stays null and pullTask logs "null" as the
            // error message.
            if (is == null) {
                // an error without a body
                return r;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line terminators, so a multi-line body is joined into one string,
            // which is harmless for JSON.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            r.response = response.toString();
            return r;
        } finally {
            if (dos != null) {
                dos.close();
            }

            conn.disconnect();
        }
    }

    /**
     * Result of doPull; success false and response null unless the reply proves otherwise.
     */
    private static class Response {
        public boolean success = false;
        public String response = null;
    }

    /**
     * 解析形如 {"msg":"...","code":0,"seq":1,"flag":0} 的响应，code 不等于 0 表示错误
     */
    private PushRequest parseResponse(String json) {
        if (json == null) {
            return null;
        }

        Log.d("received pull response : " + json);

        try {
            JSONObject response = new JSONObject(json);

            // A missing code defaults to -1 and is treated as an error.
            int code = response.optInt("code", -1);
            if (code != 0) {
                Log.e("response with error code : " + code + " ,response json : " + json);
                return null;
            }

            // The flag is later narrowed to a byte, so a missing flag gives -1 and a value such as
            // 256 wraps to 0. A missing seq gives -1.
            int flag = response.optInt("flag", -1);
            int seq = response.optInt("seq", -1);
            String msg = response.optString("msg", null);

            // Only a reply that carries msg yields a message; otherwise pullTask delivers nothing.
            return (msg == null) ? null : new PushRequest((byte) flag, seq, msg);
        } catch (JSONException e) {
            Log.e("parse response json error ");
            return null;
        }

    }

}
