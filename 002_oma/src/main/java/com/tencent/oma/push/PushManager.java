/*
 * Starts the push service: it briefly holds the service wake lock, builds the start extras from a
 * given or stored configuration, optionally tags them with the start source, starts PushService
 * and arms the repeating alarm. The alarm manager is one static instance, so repeated starts do
 * not re-register the alarm.
 */
package com.tencent.oma.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * OMA PUSH SDK
 */
public class PushManager {
    public static final String BOOTSTRAP_SOURCE_KEY = "bs_source_key";

    public final static String receiverPermission = "android.permission.stopservice";

    /**
     * 启动 推送 服务，使用当前的 {@link PushConfig} 配置
     *
     * @param context
     */
    public static void startPushService(Context context) {
        // The snapshot carries no source tag, so PushService compares it and stores it as the
        // current config.
        startPushService(context, PushConfig.toBundle());
    }

    /**
     * 启动 推送 服务
     *
     * @param context
     * @param needConfig
     *            服务的配置信息，字段参见 {@link PushConfig#toBundle()}。
     *            为null时使用之前存储的配置。
     */
    public static void startPushService(Context context, Bundle needConfig) {
        startPushService(context, needConfig, null);
    }

    static PushAlarmManger alarmManger = new PushAlarmManger();

    static void startPushService(Context context, Bundle needConfig,
            String startSrc) {
        // 当开启推送服务时,暂时获取wake lock
        WakeLock.initWakeLock(context);
        WakeLock.acquireServiceWakeLock();
        // 判断是否需要重置配置参数
        if (needConfig == null) {
            // Loading overwrites the in-memory PushConfig fields with the stored ones before they
            // are snapshotted.
            PushConfig.load(context);
            needConfig = PushConfig.toBundle();
        }
        if (startSrc != null) {
            // The tag makes PushService.resolveConf skip comparing and storing; a Bundle passed in
            // by the caller is modified in place.
            needConfig.putString(BOOTSTRAP_SOURCE_KEY, startSrc);
        }

        Intent intentService = new Intent();
        intentService.setClass(context, PushService.class);
        intentService.putExtras(needConfig);
        context.startService(intentService);
        // 启动定时任务
        alarmManger.startAlarm(context);
    }

    static void stopPushService(Context context) {
        Intent intent = new Intent(PushConstants.ACTION_PUSH_CHANGE_PUSHON);
        context.sendBroadcast(intent,receiverPermission);
        Intent intentService = new Intent(context, PushService.class);
        context.stopService(intentService);
    }

}
