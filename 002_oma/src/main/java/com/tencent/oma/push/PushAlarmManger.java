/*
 * Wraps AlarmManager to send a repeating RTC_WAKEUP broadcast with ALARM_ACTION to
 * PushAlarmReceiver, first one second from now and then every interval, five minutes by default.
 * The started flag makes startAlarm run once until stopAlarm clears it. The AlarmManager and
 * PendingIntent are created lazily and kept, and stopAlarm drops both so the next start builds
 * them anew.
 */
package com.tencent.oma.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tencent.oma.log.util.Log;

/**
 * Android系统定时任务管理器 (对{@link AlarmManager}进行封装) <br/>
 */
public class PushAlarmManger {
    public static final String NAME = "alarm";
    public static final String ALARM_ACTION = "com.tencent.oma.push.ALARM.ACTION";
    private static final long RUN_DELAY_DEFAULT = 1000; // 1 second
    private static final long ALARM_INTERVAL = 5 * 60 * 1000; // 5 minutes
    private AlarmManager alarmManager = null;
    private PendingIntent alarmIntent = null;
    private volatile boolean started = false;

    public PushAlarmManger() {

    }

    /**
     * 开启定时任务
     */
    public synchronized void startAlarm(Context context) {
        startAlarm(context, ALARM_INTERVAL);
    }

    /**
     * 开启定时任务
     */
    public synchronized void startAlarm(Context context, long interval) {
        // A repeat call, even with a new interval, changes nothing until stopAlarm runs.
        if (started) {
            return;
        }
        if (alarmManager == null) {
            // 首先得到AlarmManager
            alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
        }
        // 构造一个PendingIntent意图
        if (alarmIntent == null) {
            Intent intent = new Intent(context, PushAlarmReceiver.class);
            intent.setAction(ALARM_ACTION);
            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent, so only this newly
            // built one can fire.
            alarmIntent = PendingIntent.getBroadcast(context, 1, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        if (alarmManager != null && alarmIntent != null) {
            // Cancelling first removes an alarm left registered under the same PendingIntent
            // before scheduling anew.
            alarmManager.cancel(alarmIntent);// 首先取消前一个任务
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + RUN_DELAY_DEFAULT, interval,
                    alarmIntent);
            Log.i("Successful register alarm");
        } else {
            Log.w("Can't register alarm");
        }
        // Set even when registration failed, so later starts are skipped until stopAlarm.
        started = true;
    }

    /**
     * 停止定时任务
     */
    synchronized void stopAlarm() {
        if (!started) {
            return;
        }
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmManager = null;
            alarmIntent = null;
            Log.i("Successful stop alarm");
        } else {
            Log.w("stop alarm failed");
        }
        started = false;
    }
}
