package com.tencent.oma.push;

public class PushConstants {

    /**
     * Prefix for the action strings below.
     */
    private static final String PACKAGE_PREFIX = "com.tencent.oma.push.";

    /**通道保持连接时间 (毫秒)*/
    public static final long HEART_TIME = 299800L;

    /** 4 min */
    public static final long WAKE_TIME = 240000L;

    /**
     * The action string is spelled as written here, and receivers must match it exactly.
     */
    public static final String ALARM_WAKE_ACTION = PACKAGE_PREFIX
            + "ALARM_WAKE_ATCION";

    /**
     * Action name for action to listen to push message send from PushService
     * received
     */
    public static final String ACTION_PUSH_MSG_RECEIVE = PACKAGE_PREFIX
            + "ACTION_PUSH_MSG_RECEIVE";

    /**
     * Key name used to pass message to which client msg action listened to
     */
    public static final String ACTION_PUSH_MSG_DATA = "push_data";

    public static final String ACTION_PUSH_CHANGE_UIN = PACKAGE_PREFIX
            + "ACTION_PUSH_CHANGE_UIN";

    public static final String ACTION_PUSH_UIN_DATA = "uin";

    public static final String ACTION_PUSH_CHANGE_PUSHON = PACKAGE_PREFIX
            + "ACTION_PUSH_CHANGE_PUSHON";

    /**
     * stopPushService sends ACTION_PUSH_CHANGE_PUSHON with no extras.
     */
    public static final String ACTION_PUSH_PUSHON_DATA = "pushon";

    /**
     * Time span that consider push connection losed
     */
    public static final long LOSE_HEARTBEAT = 365000L;
}
