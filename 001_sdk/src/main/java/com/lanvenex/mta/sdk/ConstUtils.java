/*
 * Holds shared constants: mutable static flags, one of which ConfigDataMng reads, and fixed event
 * ID strings.
 */
package com.lanvenex.mta.sdk;

/**
 * 常量类
 */
public class ConstUtils {

    public static boolean isBootReport = false;
    /**
     * ConfigDataMng.initPlayerSDK passes this value to the player SDK's debug switch.
     */
    public static boolean isOpenMtaLog = false; 

    // 是否初始化完成上报
    public static boolean isInitReport = false;

    public static final String EVENT_ID_TV_GET_GUID = "tv_get_guid";
    public static final String EVENT_ID_TV_USE_TIME = "tv_use_time";

    // 启动完成上报
    public static final String EVENT_ID_LAUNCHER_START = "launcher_action_cool_start";

    // 重启完成上报
    public static final String EVENT_ID_TV_REBOOT = "device_auto_startup";
    // Sdk初始化完成上报
    public static final String EVENT_ID_SDK_INIT = "video_auto_startup";
}
