/*
 * Keeps the SDK's configuration in one shared object that is created on first use. The constructor
 * sets defaults. A saved JSON string (initUserSaveParam) or caller arguments (setInitParam) can
 * then replace them. The grant value picks which group of hosts each host getter returns, and it
 * is read on every call, so the hosts follow the latest grant. setInitParam also persists the
 * effective values through MtaPkgReceiver and gives the grant to a player SDK found by reflection,
 * so that SDK uses the same host group.
 */
package com.lanvenex.mta.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class ConfigDataMng {

    private static final String TAG = "ConfigDataMng";

    /**
     * Volatile so the unsynchronized read in getInstance never sees a reference to a partly
     * constructed object.
     */
    private static volatile ConfigDataMng instance = null;

    private String pt;
    private String pr;
    private String grant;
    private String chnnlId;
    private String appKey;
    /**
     * Never null: it starts as an empty list, and setInitParam either stores the caller's
     * non-empty list itself or a new empty list.
     */
    private ArrayList<String> sdkArrayList; // 初始化传入的sdk包名列表
    private String deviceBD = "";
    private String deviceMD = "";

    /**
     * Set at the start of initUserSaveParam, so it is true even when the JSON then fails to parse.
     */
    private boolean isInitUserParam = false; // 是否已加载用户保存的初始化参数

    /**
     * initConfig runs here, so the defaults are in place before getInstance hands out the object.
     */
    private ConfigDataMng() {
        initConfig();
    }

    /*************** host ****************/
    private final String CRASH_GITV = "crash.vendor-a.example";
    private final String CRASH_CIBNTV = "crash.vendor-b.example";
    private final String CRASH_OTTCN = "crash.vendor-c.example";
    private final String CRASH_SNM = "crash.vendor-d.example";
    private final String CRASH_SARFT = "crash.vendor-e.example";

    /**
     * Like the crash family above, each host family has one constant per grant group, and the
     * matching getter below chooses one of them.
     */
    private final String MTA_GITV = "stat.vendor-a.example";
    private final String MTA_CIBNTV = "stat.vendor-b.example";
    private final String MTA_OTTCN = "stat.vendor-c.example";
    private final String MTA_SNM = "stat.vendor-d.example";
    private final String MTA_SARFT = "stat.vendor-e.example";

    private final String COMMON_GITV = "api.vendor-a.example";
    private final String COMMON_CIBNTV = "api.vendor-b.example";
    private final String COMMON_OTTCN = "api.vendor-c.example";
    private final String COMMON_SNM = "api.vendor-d.example";
    private final String COMMON_SARFT = "api.vendor-e.example";

    private final String PUSH_GITV = "push.vendor-a.example";
    private final String PUSH_CIBNTV = "push.vendor-b.example";
    private final String PUSH_OTTCN = "push.vendor-c.example";
    private final String PUSH_SNM = "push.vendor-d.example";
    private final String PUSH_SARFT = "push.vendor-e.example";

    private final String PUSH_LOG_GITV = "report.vendor-a.example";
    private final String PUSH_LOG_CIBN = "report.vendor-b.example";
    private final String PUSH_LOG_OTTCN = "report.vendor-c.example";
    private final String PUSH_LOG_SNM = "report.vendor-d.example";
    private final String PUSH_LOG_SARFT = "report.vendor-e.example";

    private final String MID_HOST_GITV = "id.vendor-a.example";
    private final String MID_HOST_CIBN = "id.vendor-b.example";
    private final String MID_HOST_CNTV = "id.vendor-c.example";
    private final String MID_HOST_SNM = "id.vendor-d.example";
    private final String MID_HOST_SARFT = "id.vendor-e.example";

    public String getPT() {
        return pt;
    }

    public String getPR() {
        return pr;
    }

    public String getChnnlId() {
        return chnnlId;
    }

    public String getGrant() {
        return grant;
    }

    public String getAppKey() {
        return appKey;
    }

    public ArrayList<String> getPkgList() {
        return sdkArrayList;
    }

    public String getBD() {
        return deviceBD;
    }

    public String getMD() {
        return deviceMD;
    }

    /**
     * Compares grant ignoring case. CIBN or CIBNTV gives the CIBNTV host, CNTV or ICNTV the OTTCN
     * host, and SNM and SARFT their own. Anything else, including null, falls back to GITV. With
     * the default grant CNTV this returns COMMON_OTTCN.
     */
    public String getHost() {
        if ("CIBN".equalsIgnoreCase(grant) || "CIBNTV".equalsIgnoreCase(grant)) {
            return COMMON_CIBNTV;
        } else if ("CNTV".equalsIgnoreCase(grant) || "ICNTV".equalsIgnoreCase(grant)) {
            return COMMON_OTTCN;
        } else if ("SNM".equalsIgnoreCase(grant)) {
            return COMMON_SNM;
        } else if ("SARFT".equalsIgnoreCase(grant)) {
            return COMMON_SARFT;
        }
        return COMMON_GITV;
    }

    /**
     * Same grant mapping over the PUSH_LOG constants; the GITV branch returns the same value as
     * the fallback.
     */
    public String getMtaReporgLogHost() {
        if ("CIBN".equalsIgnoreCase(grant) || "CIBNTV".equalsIgnoreCase(grant)) {
            return PUSH_LOG_CIBN;
        } else if ("CNTV".equalsIgnoreCase(grant) || "ICNTV".equalsIgnoreCase(grant)) {
            return PUSH_LOG_OTTCN;
        } else if ("GITV".equalsIgnoreCase(grant)) {
            return PUSH_LOG_GITV;
        } else if ("SNM".equalsIgnoreCase(grant)) {
            return PUSH_LOG_SNM;
        } else if ("SARFT".equalsIgnoreCase(grant)) {
            return PUSH_LOG_SARFT;
        }
        return PUSH_LOG_GITV;
    }

    /**
     * Same grant mapping as getHost, over the MTA constants.
     */
    public String getMTAHost() {
        if ("CIBN".equalsIgnoreCase(grant) || "CIBNTV".equalsIgnoreCase(grant)) {
            return MTA_CIBNTV;
        } else if ("CNTV".equalsIgnoreCase(grant) || "ICNTV".equalsIgnoreCase(grant)) {
            return MTA_OTTCN;
        } else if ("SNM".equalsIgnoreCase(grant)) {
            return MTA_SNM;
        } else if ("SARFT".equalsIgnoreCase(grant)) {
            return MTA_SARFT;
        }
        return MTA_GITV;
    }

    /**
     * Same grant mapping; here the CNTV/ICNTV group maps to MID_HOST_CNTV.
     */
    public String getMidHost() {

        if ("CIBN".equalsIgnoreCase(grant) || "CIBNTV".equalsIgnoreCase(grant)) {
            return MID_HOST_CIBN;
        } else if ("CNTV".equalsIgnoreCase(grant) || "ICNTV".equalsIgnoreCase(grant)) {
            return MID_HOST_CNTV;
        } else if ("SNM".equalsIgnoreCase(grant)) {
            return MID_HOST_SNM;
        } else if ("SARFT".equalsIgnoreCase(grant)) {
            return MID_HOST_SARFT;
        }
        return MID_HOST_GITV;
    }

    public String getMidRequestUrl() {
        return "http://" + getMidHost() + ":80" + '/';
    }

    /**
     * Always targets /analytics/upload over plain HTTP on the host that getCrashHost picks.
     */
    public String getCrashReportUrl() {
        return "http://" + getCrashHost() + "/analytics/upload";
    }

    public String getCrashHost() {
        if ("CIBN".equalsIgnoreCase(grant) || "CIBNTV".equalsIgnoreCase(grant)) {
            return CRASH_CIBNTV;
        } else if ("CNTV".equalsIgnoreCase(grant) || "ICNTV".equalsIgnoreCase(grant)) {
            return CRASH_OTTCN;
        } else if ("SNM".equalsIgnoreCase(grant)) {
            return CRASH_SNM;
        } else if ("SARFT".equalsIgnoreCase(grant)) {
            return CRASH_SARFT;
        }
        return CRASH_GITV;
    }

    public String getPushHost() {
        if ("CIBN".equalsIgnoreCase(grant) || "CIBNTV".equalsIgnoreCase(grant)) {
            return PUSH_CIBNTV;
        } else if ("CNTV".equalsIgnoreCase(grant) || "ICNTV".equalsIgnoreCase(grant)) {
            return PUSH_OTTCN;
        } else if ("SNM".equalsIgnoreCase(grant)) {
            return PUSH_SNM;
        } else if ("SARFT".equalsIgnoreCase(grant)) {
            return PUSH_SARFT;
        }
        return PUSH_GITV;
    }

    /**
     * The first check skips the lock once the instance exists, and the second check inside the
     * lock stops two threads that both saw null from each creating one.
     */
    public static ConfigDataMng getInstance() {
        if (instance == null) {
            synchronized (ConfigDataMng.class) {
                if (instance == null) {
                    instance = new ConfigDataMng();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化默认配置数据
     */
    private void initConfig() {
        pt = "KT"; // 如果初始化传入的参数为空，则默认为KT
        grant = "CNTV";
        chnnlId = "10009";
        appKey = "YOUR_MTA_APP_KEY";
        pr = "VIDEO"; // 如果初始化传入的参数为空，则默认为视频 VIDEO
        sdkArrayList = new ArrayList<>();
        Log.d(TAG, "initConfig");
    }

    /**
     * Reads init_pt first. If the resulting pt equals KT ignoring case, the method returns and pr,
     * channel id, grant and key keep their current values. Keys missing from the JSON keep their
     * current values through optString's fallback. A malformed string is only logged, and fields
     * set before the failure stay changed.
     */
    public void initUserSaveParam(String jsonObj) {
        isInitUserParam = true;
        try {
            JSONObject json = new JSONObject(jsonObj);
            pt = json.optString("init_pt", pt);
            // For example, {"init_pt":"kt","init_grant":"SNM"} leaves grant unchanged, so the
            // hosts do not switch to the SNM group.
            if ("KT".equalsIgnoreCase(pt)) {
                return;
            }

            pr = json.optString("init_pr", pr);
            chnnlId = json.optString("init_chid", chnnlId);
            grant = json.optString("init_grant", grant);
            appKey = json.optString("init_key", appKey);
        } catch (Exception ex) {
            Log.d(TAG, "initUserSaveParam, ex: " + ex.toString());
        }
    }

    public boolean getIsInitUser() {
        return isInitUserParam;
    }

    // 保存初始化参数
    public void setInitParam(Context context, String appPr, ArrayList<String> guidPkgName, String bd, String md,
            String pTag, String chid, String grantTag, String mtaKey) {
        // A null or empty string keeps the current value, so a caller can override only some
        // fields. bd and md below are stored as given, even when null or empty.
        if (!TextUtils.isEmpty(appPr)) {
            pr = appPr;
        }
        this.deviceBD = bd;
        this.deviceMD = md;

        if (!TextUtils.isEmpty(pTag)) {
            pt = pTag;
        }
        if (!TextUtils.isEmpty(chid)) {
            chnnlId = chid;
        }
        if (!TextUtils.isEmpty(grantTag)) {
            grant = grantTag;
        }
        if (!TextUtils.isEmpty(mtaKey)) {
            appKey = mtaKey;
        }
        Log.d(TAG, "setInitParam, pr: " + pr + ", pt: " + pt + ", chid: " + chnnlId + ", grant: " + grant + ", deviceBD: " + deviceBD + ", deviceMD: " + deviceMD);
        // A null or empty list becomes a new empty list. A non-empty list is stored as the
        // caller's own object, so later changes the caller makes to it show up in getPkgList.
        if (guidPkgName != null && guidPkgName.size() >= 1) {
            sdkArrayList = guidPkgName;
        } else {
            sdkArrayList = new ArrayList<>();
        }

        // 保存当前生效的配置
        MtaPkgReceiver.saveUserInitParam(context, pt, pr, chnnlId, grant, appKey);

        // 保存sdk包名列表
        MtaPkgReceiver.mergeSdkPkgList(context, MtaPkgReceiver.arrayList2String(guidPkgName), true);

        // The effective grant, so that the player SDK uses the same hosts as this SDK.
        initPlayerSDK(context, grant);
    }

    /**
     * Looks the player class up by name, so this code runs even when that class is absent. A
     * missing class or method throws, and the exception is caught and logged, which skips the
     * remaining calls. The static methods are invoked in order: first the debug switch from
     * ConstUtils.isOpenMtaLog, then the host config that HostHideConfig builds from the grant.
     */
    private void initPlayerSDK(Context context, String grantTag) {
        try {
            Class<?> clazz = Class.forName("com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr");
            Method debugMethod = clazz.getDeclaredMethod("setDebugEnable", boolean.class);
            debugMethod.invoke(clazz, ConstUtils.isOpenMtaLog);
            Log.e(TAG, "debugMethod ok, isOpenMtaLog: " + ConstUtils.isOpenMtaLog);

            Method hostMethod = clazz.getDeclaredMethod("setHostConfigBeforeInitSDK", String.class);
            String hostConfig = HostHideConfig.getHostConfig(grantTag);
            hostMethod.invoke(clazz, hostConfig);
            Log.e(TAG, "hostMethod ok, license: " + grantTag);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initPlayerSDK Exception, e: " + e.toString());
        }
    }
}
