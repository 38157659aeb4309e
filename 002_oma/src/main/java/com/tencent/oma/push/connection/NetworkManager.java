/*
 * Picks the push transport from the device's connectivity and keeps exactly one of them running.
 * The constructor registers a CONNECTIVITY_ACTION receiver. start reads the active network: Wi-Fi
 * or Ethernet opens a socket push, mobile opens a socket push with a callback that falls back to
 * HTTP pulling every five minutes if connecting fails, and no network stops both. Starting either
 * transport stops the other, all under the instance lock. Both transports report closing through
 * the shared closeCallback, which tears everything down and re-runs start two seconds later on a
 * single-thread executor. Later broadcasts go through stateChange, which acts only on transitions.
 */
package com.tencent.oma.push.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.oma.log.util.Log;
import com.tencent.oma.push.MessageListener;
import com.tencent.oma.push.PushConfig;
import com.tencent.oma.push.message.RegisterRequest;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkManager {
    /**
     * 5 × 60 × 1000 = 300000 ms between HTTP pulls.
     */
    private static final int PULL_INTERVAL_IN_MILL = 5 * 60 * 1000;
    private SocketPushService socketService = null;// socket 实现的推送服务
    private HttpPullService pullService = null; // http 实现的推送服务

    private final Context context;
    private final MessageListener listener;

    private ScheduledExecutorService executor;
    /**
     * The most recently scheduled delayed start, kept so closeCallback can cancel a pending one
     * before scheduling another.
     */
    private ScheduledFuture<?> scheduledTask;

    private enum State {
        WIFI, MOBILE, UNAVAILABLE, UNKNOWN
    };

    /**
     * Last state passed to start(State), which stateChange compares against. It is null until
     * start first runs, and until then stateChange matches none of its cases and does nothing.
     */
    private volatile State state;

    public NetworkManager(Context context, MessageListener listener) {
        executor = new ScheduledThreadPoolExecutor(1);
        this.context = context;
        this.listener = listener;

        registerNetworkChangeReceiver(context);

    }

    private NetStateChangeReceiver netStateReceiver;

    private void registerNetworkChangeReceiver(Context context) {
        IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        netStateReceiver = new NetStateChangeReceiver();
        // The receiver is registered on the constructor's context, and stop unregisters it through
        // the context it is given.
        context.registerReceiver(netStateReceiver, netFilter);
    }

    public class NetStateChangeReceiver extends BroadcastReceiver {

        /**
         * Receive network state change broadcast messages
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
            // Losing connectivity only records UNAVAILABLE in a log through stateChange. Running
            // transports are left alone until their own close callbacks fire.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    Boolean.FALSE.booleanValue());
            if (noConnectivity) {
                stateChange(State.UNAVAILABLE);
                return;
            }

            // current network state is available
            stateChange(getNetState(context));

            // extra network info
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo otherNetworkInfo = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER,
                    Boolean.FALSE.booleanValue());

            // Everything from here only builds a diagnostic log line and changes no state.
            StringBuilder sb = new StringBuilder();
            if (info != null) {
                sb.append("extra network info : ");
                sb.append(info.getTypeName()).append(", ").append(info.getSubtypeName()).append(";");
            }
            if (otherNetworkInfo != null) {
                sb.append("other network info : ");
                sb.append(otherNetworkInfo.getTypeName()).append(", ")
                        .append(otherNetworkInfo.getSubtypeName()).append(";");
            }

            if (reason != null) {
                sb.append("reason : ").append(reason);
            }

            sb.append(";is failover : ").append(isFailover);
            Log.d(sb.toString());
        }

    }
    
    /**
     * Used only when starting on mobile. A failed socket connect swaps the socket for HTTP
     * pulling, while success is only logged.
     */
    private SocketPushService.ConnectCallback connectCallback = new SocketPushService.ConnectCallback() {
        @Override
        public void onSuccess() {
            Log.i("Although net state is mobile, successfully connect with socket ");
        }
        
        @Override
        public void onError() {
            Log.i("connect with socket error ," +
                    "try to pull instead");
            // try to pull push message every 5 minutes
            stopSocketService();
            startPullService();
        }
    };

    /**
     * Shared by the socket and pull services. For example, after three failed pulls it stops both
     * transports, drops any pending start, and schedules a new start 2 s later that re-reads the
     * network state.
     */
    private CloseCallback closeCallback = new CloseCallback() {
        @Override
        public void onClose() {
            Log.i("connection is closed ,schedule to restart it again");

            // network related service is closed, schedule 2 seconds later restart it again
            stopService();

            // remove previous task, otherwise this service will be start twice 
            if (scheduledTask != null && !scheduledTask.isDone()) {
                Log.d("Delete previous task");
                // cancel(false) does not interrupt a start that is already running; it only
                // prevents a pending one from firing.
                scheduledTask.cancel(false);
            }

            startServiceAsync();
        }

    };

    /**
     * A null callback, used for Wi-Fi, means a failed connect has no pull fallback. If a socket
     * service already exists, the callback given here is ignored.
     */
    private synchronized void startSocketService(SocketPushService.ConnectCallback connectCallback) {
        if (socketService == null) {
            Log.i("try to start socket service");
            socketService = new SocketPushService(closeCallback, listener);
            socketService.startService(connectCallback);
            stopPullService();
        } else {
            Log.d("socket service is already running");
        }
    }

    private synchronized void stopSocketService() {
        if (socketService != null) {
            Log.d("Try to stop socket service");
            socketService.stopService();
        }
        // Cleared unconditionally, so isSocketServiceAlive reports false from here on.
        socketService = null;
    }

    private synchronized boolean isSocketServiceAlive() {
        return socketService != null;
    }

    private synchronized boolean isPullServiceAlive() {
        return pullService != null;
    }

    /**
     * When no pull URL can be built, the whole start is retried in 4 minutes (240000 ms) through
     * start(context), which on mobile tries the socket first again. The socket is stopped in both
     * branches.
     */
    private synchronized void startPullService() {
        if (pullService == null) {
            Log.i("start http pull service");
            String pullUrl = getPullUrl();

            if (pullUrl == null) {
                Log.i("http pull url is null,can't start pull service");
                // schedule start pull service later
                startServiceAsync(4 * 60 * 1000);
            } else {
                pullService = new HttpPullService(pullUrl, PULL_INTERVAL_IN_MILL, listener,
                        closeCallback);
                pullService.startService();
            }

            stopSocketService();
        } else {
            Log.d("pull service is already running");
        }
    }

    private synchronized void stopPullService() {
        if (pullService != null) {
            Log.d("Try to stop pull service");
            pullService.stopService();
        }
        pullService = null;
    }

    private synchronized void stopService() {
        stopSocketService();
        stopPullService();
    }

    private synchronized void startServiceAsync() {
        startServiceAsync(2 * 1000);
    }

    /**
     * Replaces scheduledTask without cancelling an earlier pending task; only closeCallback
     * cancels.
     */
    private synchronized void startServiceAsync(long delay) {
        scheduledTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                Log.d("start service in executor");
                // Uses the constructor's context and re-reads the network state when the task
                // runs, not when it was scheduled.
                start(context);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public synchronized void start(Context context) {
        start(getNetState(context));
    }

    private synchronized void start(State newState) {
        // Set before acting, so a stateChange that arrives later compares against this new state.
        state = newState;
        switch (state) {
        case WIFI:
            startSocketService(null);
            break;
        case MOBILE:
            startSocketService(connectCallback);
            break;
        case UNAVAILABLE:
        // UNKNOWN covers disconnected Wi-Fi or mobile and any other network type, and is handled
        // like no network.
        case UNKNOWN:
            Log.d("network is not available,stop network service");
            stopService();
            break;
        }
    }
    
    public void stop(Context context) {
        if (netStateReceiver != null) {
            // Clearing the field makes a second stop skip unregistering.
            context.unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
        // a restart that is still pending is dropped with the executor
        executor.shutdownNow();
        stopService();
    }


    /**
     * The net state is changed, MAYBE SOCKET IS CLOSED
     */
    public synchronized void stateChange(State newState) {
        // Example: with state MOBILE and pulling active, a WIFI broadcast stops the pull and
        // schedules start 2 s later, which opens a socket without fallback. WIFI to MOBILE keeps
        // the current transport, and broadcasts of UNAVAILABLE or UNKNOWN change nothing.
        switch (newState) {
        case WIFI:
            // if socket push service never start once and it's state
            // suddenly come to UNAVAILABLE, this will happen
            if (state == State.UNAVAILABLE || state == State.UNKNOWN) {
                Log.d("network come to life");
                start(newState);
                break;
            }

            // if net change from mobile to wifi
            if (state == State.MOBILE && isPullServiceAlive()) {
                Log.d("state change from mobile to wifi");
                stopPullService();
                startServiceAsync();
            } else if (state == State.MOBILE && pullService == null) {
                Log.d("state change from mobile to wifi, and pull service isn't running,"
                        + " start socket service");
                startServiceAsync();
            }
            break;
        case MOBILE:
            // if network comes back from unavailable, try to
            // establish socket
            if (state == State.UNAVAILABLE || state == State.UNKNOWN) {
                Log.d("network come to life");
                start(newState);
            }

            break;
        case UNAVAILABLE:
        case UNKNOWN:
            Log.d("network state change to un-available,do nothing");
            break;
        }
    }

    public static InetSocketAddress getRemoteAddress() {
        // Host and port are read from PushConfig on every call.
        Log.d(String.format("[host:%s][port:%d]", PushConfig.getHost(), PushConfig.getPort()));
        return new InetSocketAddress(PushConfig.getHost(), PushConfig.getPort());
    }

    /**
     * Returns null when the pull host is empty or the port is 0. auth is the current time in
     * milliseconds, and the URL is built once per HttpPullService, so all pulls of one instance
     * reuse that value.
     */
    static String getPullUrl() {
        // http://host:port/push/conn?bid=...&did=...&auth=...&uin=...
        if (PushConfig.getPullHost().isEmpty() || PushConfig.getPullPort() == 0) {
            return null;
        }
        String url = "http://%s:%s/push/conn?bid=%s&did=%s&auth=%s&uin=%s";
        String auth = String.valueOf(System.currentTimeMillis());
        String result = String.format(url, PushConfig.getPullHost(),
                String.valueOf(PushConfig.getPullPort()), PushConfig.getBid(), PushConfig.getDeviceId(),
                auth, PushConfig.getUin());
        Log.d("pull url : " + result + ",host:" + PushConfig.getPullHost() + ",port:"
                + PushConfig.getPullPort());
        return result;
    }

    /**
     * Wi-Fi and Ethernet map to WIFI, and Ethernet must also report isAvailable. A missing manager
     * or active network gives UNAVAILABLE; a network that is not connected or connecting, or of
     * another type, gives UNKNOWN.
     */
    private static State getNetState(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return State.UNAVAILABLE;
        }
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null) {
            // NO default network is avaiable
            return State.UNAVAILABLE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            if (info.isConnectedOrConnecting()) {
                Log.d("wifi is available ");
                return State.WIFI;
            }
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            if (info.isConnectedOrConnecting()) {
                Log.d("mobile is available");
                return State.MOBILE;
            }
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            if (info.isAvailable() && info.isConnectedOrConnecting()) {
                Log.d("ethernet is available");
                return State.WIFI;
            }
        } else {
            Log.d("unknown network");
        }

        return State.UNKNOWN;
    }

    /**
     * The bid must parse as a short and the uin as an int. A NumberFormatException propagates
     * uncaught, while only the encoding exception is wrapped in a RuntimeException.
     */
    public static RegisterRequest getRegisterRequest() {
        RegisterRequest.MessageBuilder builder = new RegisterRequest.MessageBuilder();
        try {
            builder.bizType(Short.parseShort(PushConfig.getBid()))
                    .devId(PushConfig.getDeviceId().getBytes("utf-8"))
                    .userId(Integer.parseInt(PushConfig.getUin())).reserved(0x0000);
            return builder.build();
        } catch (UnsupportedEncodingException e) {
            Log.e(e.toString(), e);
            throw new RuntimeException(e);
        }
    }

}
