/*
 * Holds the push settings as process-wide static fields behind synchronized accessors and copies
 * them to and from two forms: a Bundle, which travels as the service start intent's extras, and
 * the "push" SharedPreferences file. PushManager snapshots the fields with toBundle, PushService
 * compares an incoming bundle with equals and applies it with set, and load and store move the
 * fields to and from preferences. The defaults, empty host and port 0, are what
 * PushService.checkConf rejects, so no channel is built before a config arrives.
 */
package com.tencent.oma.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * 推送全局设置参数<br/>
 */
public class PushConfig {

    private static String pullHost = "";
    private static int pullPort = 0;
    /**
     * host and port are the pair PushService.checkConf requires before a channel is built.
     */
    private static String host = "";
    private static int port = 0;
    /**
     * uin is carried by none of toBundle, set, load or store, so it exists only in this process's
     * memory.
     */
    private static String uin = "0";
    private static Boolean debug = false;
    /**
     * Starts as "0", but set and load replace it with their fallback when the key is absent.
     */
    private static String deviceId = "0";
    private static String bid = "0";
    /**
     * reboot travels in the bundle but is not part of equals, load or store.
     */
    private static Boolean reboot = false;

    public static final String PULL_HOST_KEY = "pullhost";
    public static final String PULL_PORT_KEY = "pullport";
    public static final String HOST_KEY = "host";
    public static final String PORT_KEY = "port";
    public static final String DEBUG_KEY = "debug";
    public static final String DEVID_KEY = "devid";
    public static final String BID_KEY = "bid";
    public static final String REBOOT_KEY = "reboot";
    public static final String PUSHON_KEY = "pushon";

    /**
     * @return the pullHost
     */
    public synchronized static String getPullHost() {
        return pullHost;
    }

    /**
     * @param pullHost the pullHost to set
     */
    static synchronized void setPullHost(String pullHost) {
        PushConfig.pullHost = pullHost;
    }

    /**
     * @return the pullPort
     */
    public synchronized static int getPullPort() {
        return pullPort;
    }

    /**
     * @param pullPort the pullPort to set
     */
    public synchronized static void setPullPort(int pullPort) {
        PushConfig.pullPort = pullPort;
    }

    /**
     * @return the host
     */
    public synchronized static String getHost() {
        return host;
    }

    /**
     * @param host the host to set
     */
    public synchronized static void setHost(String host) {
        PushConfig.host = host;
    }

    /**
     * @return the port
     */
    public synchronized static int getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public synchronized static void setPort(int port) {
        PushConfig.port = port;
    }

    /**
     * @return the uin
     */
    public synchronized static String getUin() {
        return uin;
    }

    /**
     * @param uin the uin to set
     */
    public synchronized static void setUin(String uin) {
        PushConfig.uin = uin;
    }

    /**
     * @return the debug
     */
    public synchronized static Boolean getDebug() {
        return debug;
    }

    /**
     * @param debug the debug to set
     */
    public synchronized static void setDebug(Boolean debug) {
        PushConfig.debug = debug;
    }

    /**
     * @return the deviceId
     */
    public synchronized static String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public synchronized static void setDeviceId(String deviceId) {
        PushConfig.deviceId = deviceId;
    }

    /**
     * @return the bid
     */
    public synchronized static String getBid() {
        return bid;
    }

    /**
     * @param bid the bid to set
     */
    public synchronized static void setBid(String bid) {
        PushConfig.bid = bid;
    }

    /**
     * @return the reboot
     */
    public synchronized static Boolean getReboot() {
        return reboot;
    }

    /**
     * @param reboot the reboot to set
     */
    public synchronized static void setReboot(Boolean reboot) {
        PushConfig.reboot = reboot;
    }

    /**
     * Builds a new Bundle each call, so callers such as PushManager can add extra keys without
     * affecting later snapshots.
     */
    public static Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(PULL_HOST_KEY, getPullHost());
        bundle.putInt(PULL_PORT_KEY, getPullPort());
        bundle.putString(HOST_KEY, getHost());
        bundle.putInt(PORT_KEY, getPort());
        bundle.putBoolean(DEBUG_KEY, getDebug());
        bundle.putString(DEVID_KEY, getDeviceId());
        bundle.putString(BID_KEY, getBid());
        bundle.putBoolean(REBOOT_KEY, getReboot());
        return bundle;
    }

    /**
     * Applies every key, so an absent key resets its field to the fallback default; uin is left as
     * is.
     */
    static void set(Bundle bundle) {
        setPullHost(bundle.getString(PULL_HOST_KEY, ""));
        setPullPort(bundle.getInt(PULL_PORT_KEY, 0));
        setHost(bundle.getString(HOST_KEY, ""));
        setPort(bundle.getInt(PORT_KEY, 0));
        setDebug(bundle.getBoolean(DEBUG_KEY, false));
        setDeviceId(bundle.getString(DEVID_KEY, ""));
        setBid(bundle.getString(BID_KEY, ""));
        setReboot(bundle.getBoolean(REBOOT_KEY, false));
    }

    /**
     * Compares the seven keys that load and store also handle; reboot and any extra keys play no
     * part. The string keys are read without a fallback, so the bundle must carry all of them, as
     * one built by toBundle does.
     */
    static boolean equals(Bundle bundle) {
        return bundle.getString(PULL_HOST_KEY).equals(getPullHost())
                && bundle.getInt(PULL_PORT_KEY) == getPullPort()
                && bundle.getString(HOST_KEY).equals(getHost())
                && bundle.getInt(PORT_KEY) == getPort()
                && bundle.getBoolean(DEBUG_KEY) == getDebug()
                && bundle.getString(DEVID_KEY).equals(getDeviceId())
                && bundle.getString(BID_KEY).equals(getBid());
    }

    static synchronized void load(Context context) {
        // MODE_MULTI_PROCESS makes the file be reloaded on access, so values stored by another
        // process are picked up; reboot is not read and keeps its current value.
        SharedPreferences sp = context.getSharedPreferences("push",
                Context.MODE_MULTI_PROCESS);
        setPullHost(sp.getString(PULL_HOST_KEY, ""));
        setPullPort(sp.getInt(PULL_PORT_KEY, 0));
        setHost(sp.getString(HOST_KEY, ""));
        setPort(sp.getInt(PORT_KEY, 0));
        setDebug(sp.getBoolean(DEBUG_KEY, false));
        setDeviceId(sp.getString(DEVID_KEY, ""));
        setBid(sp.getString(BID_KEY, ""));
    }

    static synchronized void store(Context context) {
        SharedPreferences sp = context.getSharedPreferences("push",
                Context.MODE_MULTI_PROCESS);
        // Seven separate synchronous commits; holding the class lock keeps the setters, which
        // share it, from changing a field partway through.
        sp.edit().putString(PULL_HOST_KEY, getPullHost()).commit();
        sp.edit().putInt(PULL_PORT_KEY, getPullPort()).commit();
        sp.edit().putString(HOST_KEY, getHost()).commit();
        sp.edit().putInt(PORT_KEY, getPort()).commit();
        sp.edit().putBoolean(DEBUG_KEY, getDebug()).commit();
        sp.edit().putString(DEVID_KEY, getDeviceId()).commit();
        sp.edit().putString(BID_KEY, getBid()).commit();
    }
}
