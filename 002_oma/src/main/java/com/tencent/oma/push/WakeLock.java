/*
 * Keeps two static partial wake locks without reference counting: a service lock held around
 * service starts and boot broadcasts, and a network lock held while received messages are
 * forwarded. initWakeLock must run before either acquire, which otherwise throws. Each acquire is
 * skipped while its lock is held and lapses after two seconds by itself, while the release methods
 * end it early and log how long it was held.
 */
package com.tencent.oma.push;

import android.content.Context;
import android.os.PowerManager;

import com.tencent.oma.log.util.Log;

/**
 * 防止cpu睡眠
 */
public class WakeLock{

    /**
     * Timeout passed to acquire, so each hold ends within two seconds even if release is never
     * called.
     */
    private static final long MAX_HOLD_WAKE_LOCK_TIME = 2000L;
    //serviceLock is used to keep cpu wake before network operation start
    //networkLock is used to keep cpu wake when network operation is in process
    //so they don't have to be ref-counted
    private static PowerManager.WakeLock serviceLock = null;
    private static PowerManager.WakeLock networkLock = null;
    private static long serviceStart;
    private static long netWorkStart;

    /**
     * 初始化,生成wakeLock对象 (该方法会过滤过,只有第一次调用才会生成wake lock对象) <br/>
     * @param context
     */
    public synchronized static void initWakeLock(Context context) {
        // Returns early only when both locks exist; if the PowerManager lookup fails, any missing
        // lock stays null and later acquires on it throw.
        if (serviceLock != null && networkLock != null) {
            return;
        }
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            Log.e("Can't get power manager");
            return;
        }
        if (serviceLock == null) {
            serviceLock = powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            WakeLock.class.getSimpleName() + ".service.lock");
            // Without reference counting, a single release ends the lock however many acquires
            // came before.
            serviceLock.setReferenceCounted(false);
            Log.i("Create service lock");
        }

        if (networkLock == null) {
            networkLock = powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            WakeLock.class.getSimpleName() + ".network.lock");
            networkLock.setReferenceCounted(false);
            Log.i("Create network wake lock");
        }

    }

    /**
     * 获取服务状态wakeLock(2s)<br/>
     * 防止在收消息后服务转状态时cpu进入停睡 <br/>
     */
    public synchronized static void acquireServiceWakeLock() {
        if (serviceLock == null) {
            throw new RuntimeException("lock isn't created");
        }
        // A held lock is not renewed, so the earlier window still applies; an acquire 1.5 s into a
        // hold leaves 0.5 s.
        if (serviceLock.isHeld()) {
            return;
        }
        serviceStart = System.currentTimeMillis();
        serviceLock.acquire(MAX_HOLD_WAKE_LOCK_TIME);
        Log.i("acquire service wake lock for " + MAX_HOLD_WAKE_LOCK_TIME);
    }

    /**
     * 释放服务wakeLock对象
     */
    public synchronized static void releaseServiceWakeLock() {
        if (serviceLock != null && serviceLock.isHeld()) {
            serviceLock.release();
            // The logged period counts from the last fresh acquire, since serviceStart is only set
            // then.
            Log.d("release service wake lock, lock hold period : "
                    + (System.currentTimeMillis() - serviceStart));
        }
    }

    /**
     * 获取网络wakeLock(2s) 防止在网络过程中cpu进入停睡
     */
    public synchronized static void acquireNetWakeLock() {
        if (networkLock == null) {
            throw new RuntimeException("lock isn't created");
        }
        if (networkLock.isHeld()) {
            return;
        }
        netWorkStart = System.currentTimeMillis();
        networkLock.acquire(MAX_HOLD_WAKE_LOCK_TIME);
        Log.i("acquire service wake lock for " + MAX_HOLD_WAKE_LOCK_TIME);
    }

    /**
     * 释放网络wake lock
     */
    public synchronized static void releaseNetWakeLock() {
        // isHeld turns false once the timeout passes, so a release after that does nothing.
        if (networkLock != null && networkLock.isHeld()) {
            networkLock.release();
            Log.i("release network wake lock, lock hold period : "
                    + (System.currentTimeMillis() - netWorkStart));
        }
    }

}
