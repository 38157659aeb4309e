package com.tencent.qqlive.mediaplayer.api;

/**
 * Stand-in for the player SDK, which ConfigDataMng reaches by reflection: it keeps what it is
 * given and plays nothing.
 */
public class TVK_SDKMgr {

    public static volatile boolean debugEnable = false;
    public static volatile String hostConfig = null;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
        System.out.println("TVK_SDKMgr.setDebugEnable: " + enable);
    }

    public static void setHostConfigBeforeInitSDK(String config) {
        hostConfig = config;
        System.out.println("TVK_SDKMgr.setHostConfigBeforeInitSDK: " + config);
    }
}
