/*
 * Android service that turns pushed texts into broadcasts to this app's own package. A bound
 * client sends MSG_GOT messages through the Messenger, and the handler stores the texts in
 * MessageStore and triggers the notification task. Each task run broadcasts up to four pending
 * texts, marks them notified, flushes the store, and reposts itself ten seconds later while any
 * un-notified record remains. All handler work runs on the main looper.
 */
package com.tencent.oma.push.notify;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.tencent.oma.log.util.Log;
import com.tencent.oma.push.PushConstants;
import com.tencent.oma.push.WakeLock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for notify message to application.
 *
 */
public class NotifyService extends Service {

    /**
     * Clients must send this what value; any other value is only logged.
     */
    public static final int MSG_GOT = 0x0110;
    private static final long LOOP_SEEK_MESSAGES =  10 * 1000;
    /**
     * Caps how many records one task run broadcasts; the rest wait for the next run ten seconds
     * later.
     */
    public static final int MAX_NOTIFICATION_NUM_IN_ONE_TIME = 4;

    private Messenger messenger;
    private Handler handler;
    private Runnable doNotificationTask;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(getMainLooper());
        messenger = new Messenger(new MessageReceivedHandler(this, getMainLooper()));

        // The store must be initialized first, because scheduleNotificationTask counts un-notified
        // records in the set that init loads.
        MessageStore.getInstance().init(FileUtils.getRootPath(this));

        scheduleNotificationTask();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void scheduleNotificationTask() {
        // The task is created once and reused, so removeCallbacks here, in saveMessage and in
        // onDestroy finds the pending post by identity.
        if(doNotificationTask == null) {
            doNotificationTask = new Runnable() {
                @Override
                public void run() {
                    sendNotification();
                    //flush to disk once at end, not each time a message is stored.
                    MessageStore.getInstance().flush();
                }
            };
        }
        int unNotifyMessageCount = MessageStore.getInstance().figureOutUnNotifyMessageCount();
        // With nothing pending the loop stops; it restarts when saveMessage stores a new text or
        // when the service is created again.
        if(unNotifyMessageCount == 0){
            Log.d("there is no un-notify message,remove notification task");
            handler.removeCallbacks(doNotificationTask);
        } else if(unNotifyMessageCount >0){
            Log.d("there is un-notify message remains, install notification task ");
            handler.postDelayed(doNotificationTask,LOOP_SEEK_MESSAGES);
        }
    }

    private void sendNotification() {
        ArrayList<MessageRecord> messages = MessageStore
                .getInstance().getNotifyMessage(MAX_NOTIFICATION_NUM_IN_ONE_TIME);
        for(MessageRecord record:messages){
            sendNotification(record);
            // The attempt is counted after the broadcast. Because sendNotification has already
            // marked the record notified, getNotifyMessage will not return it again.
            record.incAttempt();
        }
        // Rescheduling counts after these records were marked, so the loop stops once the last
        // pending text is sent.
        scheduleNotificationTask();
        WakeLock.releaseNetWakeLock();
    }

    private void sendNotification(MessageRecord record) {
        if (record == null) {
            return;
        }
        Intent i = new Intent(PushConstants.ACTION_PUSH_MSG_RECEIVE);
        // Setting the package limits delivery to receivers in this app; the text travels in the
        // ACTION_PUSH_MSG_DATA extra.
        i.setPackage(getPackageName());
        i.putExtra(PushConstants.ACTION_PUSH_MSG_DATA, record.getMsg());
        sendBroadcast(i);
        record.setNotified();
        Log.i("Send broadcast message : " + record.getMsg()+" to App");
    }

    @Override
    public void onDestroy() {
        Log.d("on destroy,stop notify service");
        MessageStore.getInstance().flush();
        if(handler != null) {
            handler.removeCallbacks(doNotificationTask);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    public static class MessageReceivedHandler extends Handler{
        //use weak reference to Service
        private final WeakReference<NotifyService> serviceRef;

        public MessageReceivedHandler(NotifyService service,Looper looper){
            super(looper);
            serviceRef = new WeakReference<NotifyService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("receive push message "+msg.toString());
            switch (msg.what){
                case MSG_GOT:
                    Bundle b = msg.getData();
                    assert b != null;
                    NotifyService service = serviceRef.get();
                    if(service == null){
                        Log.d("weak reference to notify service is null");
                        break;
                    }
                    List<String> msgs = b.getStringArrayList("msgs");
                    if(msgs != null) {
                        service.saveMessage(msgs);

                        StringBuilder sb = new StringBuilder();
                        for(String m : msgs){
                            sb.append(m);
                            sb.append(",");
                        }
                        Log.d("receive push message in notify service "+sb.toString());
                    }
                    break;
                default:
                    Log.w("received wrong message type : "+msg.what);
            }
        }
    }

    private void saveMessage(List<String> msg) {
        if(msg == null){
            return;
        }
        MessageStore store = MessageStore.getInstance();
        int count = store.addMessage(msg);
        if(count >0){
            if(handler != null) {
                //remove original runnable, then post it again after 100 ms
                handler.removeCallbacks(doNotificationTask);
                // Posting after 100 ms replaces any pending ten-second wait, so new texts go out
                // almost at once.
                boolean success = handler.postDelayed(doNotificationTask,100);
                Log.d("post runnable state : "+success);
            }
        }
    }
}
