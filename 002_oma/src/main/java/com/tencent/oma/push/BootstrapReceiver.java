/*
 * Briefly holds the service wake lock on any broadcast and, for the boot-completed action only,
 * starts the push service from the stored configuration, tagged with this receiver's source name.
 */
package com.tencent.oma.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.oma.log.util.Log;

/**
 * 使用AlarmManager周期定时任务,推送服务并不与Service生命周期绑定 <br/>
 * 在手机启动之后,系统发出BOOT_COMPLETED广播之后,开启推送服务及AlarmManager任务 <br/>
 */
public class BootstrapReceiver extends BroadcastReceiver {

    /**
     * Equals PushAlarmManger.NAME, so PushService.resolveConf skips re-resolving for boot and
     * alarm starts alike.
     */
    public static final String NAME = "alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLock.initWakeLock(context);
        WakeLock.acquireServiceWakeLock();
        Log.i("Receive bootstrap message");
        if (intent.getAction() != null
                && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i("Start push service on phone bootstrap");
            // 手机启动之后,开启推送服务
            PushManager.startPushService(context, null,
                    BootstrapReceiver.NAME);

        }
    }

}
