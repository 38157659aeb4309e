/*
 * Android service that owns the push channel. Each start resolves the configuration from the
 * intent extras or stored preferences and, only with a non-empty host and a non-zero port, sets up
 * logging and the flow and log reporters once, creates and starts a NetworkManager with itself as
 * MessageListener, and binds to NotifyService. Received messages are reduced to their raw strings
 * and handed over a Messenger to NotifyService; while unbound, or after a send error, they wait in
 * a cache that is flushed on the next connection. A changed configuration drops the NetworkManager
 * and clears isLogInitialized, so the rest of that start rebuilds both.
 */
package com.tencent.oma.push;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tencent.oma.log.FlowWriter;
import com.tencent.oma.log.LogReporter;
import com.tencent.oma.log.Utils;
import com.tencent.oma.log.util.Log;
import com.tencent.oma.log.util.LogFilter;
import com.tencent.oma.log.util.LogFormatter;
import com.tencent.oma.push.connection.NetworkManager;
import com.tencent.oma.push.message.MessageHeader;
import com.tencent.oma.push.message.PushMessage;
import com.tencent.oma.push.message.PushRequest;
import com.tencent.oma.push.notify.FileUtils;
import com.tencent.oma.push.notify.NotifyService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PushService extends Service implements MessageListener {

    /**
     * Non-null while a channel runs; resolveConf stops and nulls it on a config change so
     * onStartCommand builds a new one.
     */
    private NetworkManager networkManager = null;
    private FlowWriter flowWriter;
    private LogReporter logReporter;
    /**
     * Cleared by resolveConf on a config change so initLog and both reporters run again with the
     * new settings.
     */
    private volatile boolean isLogInitialized = false;


    public void onCreate() {
        super.onCreate();
        Log.d("push service on create");
        // Only creates the locks; onStartCommand acquires the service lock before starting the
        // network manager.
        WakeLock.initWakeLock(this);
    }

    /**
     * 开始flow report，在本地目录中记录流量日志。
     * @param ctx
     */
    private void startFlowReporter(Context ctx){
        try{
            String rootPath = FileUtils.getRootPath(ctx);
            String flogPath = rootPath + File.separator + ".flog";
            File flogDir = new File(flogPath);
            flogDir.mkdirs();

            // Stops the earlier writer before replacing it, since a config change runs this method
            // again.
            if (flowWriter != null) {
                flowWriter.stopReporter();
            }
            flowWriter = new FlowWriter(ctx,flogPath);
            Log.d("start flow report");
        }catch (IOException ioExceptionExt){
            Log.e("can't initialize flow writer "+ioExceptionExt.toString());
        }
    }

    /**
     * 开始日志上报。
     * @param ctx
     */
    private void startLogReporter(Context ctx){
        String logPath = getLogDir(ctx);
        // Same replacement as for the flow writer: the old reporter thread stops before a new one
        // starts.
        if (logReporter != null) {
            logReporter.stopThread();
        }
        logReporter = new LogReporter(ctx,logPath,"http://logs.example/log/report");
        logReporter.setModule("PUSHSDK");
        logReporter.startThread();
        Log.i("Start log reporter");

    }

    private String getLogDir(Context ctx){
        // Builds the .log directory under FileUtils.getRootPath on every call; both the log
        // reporter and file logging in initLog use it.
        String rootPath = FileUtils.getRootPath(ctx);
        String logPath = rootPath + File.separator + ".log";
        File logDir = new File(logPath);
        logDir.mkdirs();
        logDir.setWritable(true);
        return logPath;
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Trying to start push service");
        // load config
        resolveConf(this, intent);
        // START_STICKY keeps the service registered so a later start with a usable config can
        // still build the channel.
        if (checkConf() == false) {
            // 参数不合法时不建立通道
            return START_STICKY;
        }
        // Runs on the first usable start and again after a config change; the flag is set only
        // after all three steps.
        if(!isLogInitialized) {
            initLog(this);
            Log.d("init log");
            startFlowReporter(this);
            startLogReporter(this);
            isLogInitialized = true;
        }
        if (networkManager == null) {
            Log.d("start network manager");
            // The service lock covers the start-up of the network manager and lapses after two
            // seconds unless released earlier.
            WakeLock.acquireServiceWakeLock();
            networkManager = new NetworkManager(this, this);
            networkManager.start(this);
        }

        // Called on every start; bindNotifyService does nothing while isBounded is true.
        bindNotifyService();
        Log.d("Successfully start push service");
        return START_STICKY;
    }

    /**
     * Starting as well as binding keeps NotifyService running after this service unbinds; while
     * isBounded is false, every call binds again, including between bindService and
     * onServiceConnected.
     */
    private void bindNotifyService() {
        // 绑定到推送消息通知服务
        if (isBounded == false) {
            Log.d("Try to bind to notify service");
            getApplicationContext().bindService(
                    new Intent(getApplicationContext(), NotifyService.class),
                    connection, Context.BIND_AUTO_CREATE);
            // 同时以startService方式启动通知服务
            Intent startNotifyServiceIntent = new Intent();
            startNotifyServiceIntent.setClass(getApplicationContext(),
                    NotifyService.class);
            getApplicationContext().startService(startNotifyServiceIntent);
        }
    }

    public void onDestroy() {
        Log.d("on destroy,try to stop push service");
        // Stops the channel, then unbinds; unbindService throws IllegalArgumentException when no
        // binding exists, which is logged and ignored.
        if (networkManager != null) {
            networkManager.stop(this);
        }
        try {
            getApplicationContext().unbindService(connection);
        } catch (IllegalArgumentException notBound) {
            Log.d("notify service was not bound");
        }
        super.onDestroy();
    }

    private void resolveConf(Context ctx, Intent intent) {
        // A null intent, as the system passes when restarting a sticky service, or one without
        // extras loads the stored config.
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle == null) {
            PushConfig.load(this);
        } else {
            //如果触发方是alarm，或者是push内部请求服务启动则不需要重新resolve配置
            String startSrc = bundle.getString(PushManager.BOOTSTRAP_SOURCE_KEY,"");
            // Both NAME constants equal "alarm", so boot and alarm starts keep the config already
            // in memory and skip storing it.
            if(startSrc.equals(BootstrapReceiver.NAME)
                    || startSrc.equals(PushAlarmManger.NAME)){
                return;
            }

            // set new configuration only if new are different with current
            if (PushConfig.equals(bundle) == false) {
                // Only a differing config is applied and causes the channel to be rebuilt;
                // onStartCommand then creates a new NetworkManager.
                PushConfig.set(bundle);
                // Makes the rest of this start run initLog and both reporters again with the new
                // debug flag.
                isLogInitialized = false;
                // 重新建立通道
                if (networkManager != null) {
                    networkManager.stop(ctx);
                    networkManager = null;
                }
            }
            // 存储最新的接入服务器信息: also when it equals the config in memory, which a caller in
            // this process may have set, so that boot and alarm starts load it.
            PushConfig.store(this);
        }
    }

    private boolean checkConf() {
        // Only host and port decide; a non-empty host with port 0 gives ok=false, so no channel is
        // built.
        boolean ok = (PushConfig.getHost().equals("") == false)
                && (PushConfig.getPort() != 0);
        Log.d(String.format("start service,[host:%s][port:%d][ok:%b]",
                PushConfig.getHost(), PushConfig.getPort(), ok));
        return ok;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // In-process clients get this instance through LocalBinder.getService.
        return binder;
    }

    public class LocalBinder extends Binder {
        PushService getService() {
            // Return this instance of PushService so clients can call public methods
            return PushService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public void onReceive(List<PushMessage> messages) {

        // Swaps the service lock for the network lock for the forwarding work, released again at
        // the end.
        WakeLock.releaseServiceWakeLock();
        WakeLock.acquireNetWakeLock();
        // 将收到的消息转发出去
        ArrayList<String> msgs = extractRawMessage(messages);

        // msgs may be shorter than messages, or empty, when some are not PushRequest; the Message
        // is sent anyway.
        StringBuilder sb = new StringBuilder();
        for (String str : msgs) {
            sb.append(str).append(" , ");
        }
        Log.d("received message in push service : [ " + sb.toString() + " ]");

        Message message = Message.obtain();
        assert message != null;
        // 通知服务处理的推送消息类型
        message.what = NotifyService.MSG_GOT;
        // One Message carries the whole batch as a string list under key "msgs", with what set to
        // MSG_GOT.
        Bundle data = new Bundle(1);
        data.putStringArrayList("msgs", msgs);
        message.setData(data);
        if (isBounded) {
            try {
                notifyServiceMessenger.send(message);
                Log.i("successful pass push message to push notifier");
            } catch (RemoteException e) {
                // The failed Message itself is cached, not a copy, and sendPending later sends a
                // copy of it.
                Log.w("send to notification service err,cache it.", e);
                // notification service may be restart, keep the message and send
                // later
                synchronized (cached) {
                    cached.add(message);
                }

                // Clearing the flag is what lets bindNotifyService call bindService again.
                isBounded = false;
                this.bindNotifyService();

            }
        } else {

            Log.w("notify service don't bind, try to bind it");
            // notification service may be restart, keep the message and send later
            synchronized (cached) {
                cached.add(message);
            }
            this.bindNotifyService();
        }
        WakeLock.releaseNetWakeLock();
    }

    /**
     * Temporary cache of received message while not bound to notify service
     */
    private final ArrayList<Message> cached = new ArrayList<Message>();
    /**
     * Set on each connection, cleared on disconnect or when flushing the cache fails.
     */
    private Messenger notifyServiceMessenger = null;
    /**
     * True only after a connection whose cache flush fully succeeded.
     */
    private volatile boolean isBounded = false;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            notifyServiceMessenger = new Messenger(service);
            // On a failed flush isBounded stays false and the messenger is null, so the next
            // onReceive caches again and rebinds.
            if (!sendPending()) {
                return;
            }
            isBounded = true;
            Log.i("bind to notify service");
        }

        // Sends cached messages in order; e.g. with three cached and the second send failing, the
        // first is removed and recycled while the second and third stay. If more than 100 remain
        // after a failure, all are dropped.
        private boolean sendPending() {
            // try to notify received message
            if (cached.size() > 0) {
                synchronized (cached) {
                    Log.w("Starting sending pending message to notification service");
                    for (Iterator<Message> it = cached.iterator(); it.hasNext(); ) {
                        Message m = it.next();
                        try {
                            // The receiver keeps the copy; a message is dropped from the cache
                            // only once it is sent.
                            notifyServiceMessenger.send(Message.obtain(m));
                            it.remove();
                            m.recycle();
                        } catch (RemoteException e) {
                            Log.e("Notify server isn't available again after just restart!");
                            // notification service may be restart, keep the message
                            // and send later
                            notifyServiceMessenger = null;
                            // 增加异常保护，防止cached集合一直增长导致内存泄露
                            if (cached.size() > 100) {
                                Log.e("cached pending message exceed 1000, just discard them to avoid overwhelm memory ");
                                cached.clear();
                            }

                            // The messages not yet sent stay cached and isBounded stays false.
                            return false;
                        }
                    }
                    Log.w("Successfully send pending message");
                    // Every entry was already removed as it was sent, so this clear leaves the
                    // list as it is.
                    cached.clear();
                }
            }
            return true;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With the messenger gone, the next onReceive caches its Message and rebinds.
            notifyServiceMessenger = null;
            isBounded = false;
            Log.i("Disconnect from notification service");
        }
    };

    @Override
    public void onConnect(int result, String serverAddr) {
        Log.d("Send connected flow report");
        // Records a flow entry with op code 1 and the address plus a tab and the device id;
        // nothing is recorded when no flow writer exists.
        serverAddr = enrichMsg(serverAddr);
        if (flowWriter == null) {
            return;
        }
        flowWriter.logFlow(Utils.getNetworkClass(this),"pushsdk",1
                ,result,0L,serverAddr);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tencent.oma.push.MessageListener#onRegister(int, java.lang.String)
     */
    @Override
    public void onRegister(int result, String echo) {
        Log.d("Send successful register flow report");
        // Same flow entry as onConnect, but with the REGISTER op code and the echo value.
        echo = enrichMsg(echo);
        if (flowWriter == null) {
            return;
        }
        flowWriter.logFlow(Utils.getNetworkClass(this),"pushsdk"
                ,MessageHeader.OpCode.REGISTER,result,0L,echo);
    }

    private String enrichMsg(String msg){
        // e.g. msg "abc" with device id "d1" gives abc, a tab, then d1.
        return String.format("%s\t%s",msg,PushConfig.getDeviceId());
    }

    private static ArrayList<String> extractRawMessage(
            List<PushMessage> messages) {
        // Keeps PushRequest payloads in their order; any other PushMessage is logged and skipped.
        ArrayList<String> result = new ArrayList<String>();
        for (PushMessage m : messages) {
            if (m instanceof PushRequest) {
                result.add(((PushRequest) m).getPushMsg());
            } else {
                Log.w("receive message isn't a instance of PushRequest");
            }
        }
        return result;
    }


    private void initLog(Context context) {
        // Debug mode passes DEBUG and higher to console and file; otherwise ERROR and higher go to
        // the file only, with 4096 as the maximum rolled file size.
        if (PushConfig.getDebug() == true) {
            Log.setEnabled(true);
            Log.setGlobalTag("tag_push");
            Log.setLog2ConsoleEnabled(true);
            Log.setLog2FileEnabled(true);
            Log.setLogDir(getLogDir(context));
            Log.setLogFormatter(new LogFormatter.DefaultFormatter(context));
            Log.addLogFilter(new LogFilter.LevelFilter(Log.LEVEL.DEBUG));
        } else {
            Log.setEnabled(true);
            Log.setGlobalTag("tag_push");
            Log.setLog2ConsoleEnabled(false);
            Log.setLog2FileEnabled(true);
            Log.setLogDir(getLogDir(context));
            Log.setLogFormatter(new LogFormatter.DefaultFormatter(context));
            Log.addLogFilter(new LogFilter.LevelFilter(Log.LEVEL.ERROR));
            Log.setMaxRolledFileSize(4096L);
        }
    }
}
