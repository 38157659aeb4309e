/*
 * Turns the alarm broadcast into a push service start that names the alarm as the start source.
 */
package com.tencent.oma.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.oma.log.util.Log;

/**
 * Receives the repeating alarm of {@link PushAlarmManger} and starts the push service again with
 * the stored config.
 */
public class PushAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wake lock is taken for every broadcast, before the action is checked.
        WakeLock.initWakeLock(context);
        WakeLock.acquireServiceWakeLock();
        Log.i("Receive alarm message");
        if (PushAlarmManger.ALARM_ACTION.equals(intent.getAction())) {
            Log.i("Start push service on alarm");
            // The null bundle leaves the config as it already is, which PushJobsTest checks by
            // reading the port back.
            PushManager.startPushService(context, null, PushAlarmManger.NAME);
        }
    }
}
