/*
 * Keeps the set of packages that share this SDK in the BOX_PKG_LIST preference as one comma-joined
 * string, and saves the init arguments as JSON under USER_INIT_PARAM. mergeSdkPkgList reads the
 * saved set, adds the new names, writes the set back and may broadcast it. onReceive feeds that
 * broadcast into mergeSdkPkgList with notify off, so a received list is merged but never sent on
 * again, and the apps don't echo it back and forth.
 */
package com.lanvenex.mta.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the init parameters and the list of the apps that use this SDK. Each app's receiver merges
 * the list that another app broadcasts, so all of them know where else a GUID may be kept.
 */
public class MtaPkgReceiver extends BroadcastReceiver {
    private static final String TAG = "MtaPkgReceiver";
    public static final String ACTION_MERGE_PKG_LIST = "com.lanvenex.mta.sdk.ACTION_MERGE_PKG_LIST";
    public static final String EXTRA_PKG_LIST = "pkg_list";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored. A missing extra gives null, which the merge treats as nothing
        // to add.
        if (ACTION_MERGE_PKG_LIST.equals(intent.getAction())) {
            mergeSdkPkgList(context, intent.getStringExtra(EXTRA_PKG_LIST), false);
        }
    }

    public static void saveUserInitParam(Context context, String pt, String pr, String chid, String grant,
                                         String key) {
        try {
            JSONObject json = new JSONObject();
            json.put("init_pt", pt);
            json.put("init_pr", pr);
            json.put("init_chid", chid);
            json.put("init_grant", grant);
            json.put("init_key", key);
            // These key names are what MtaReportService later hands to
            // ConfigDataMng.initUserSaveParam. A JSON failure only logs and leaves the earlier
            // saved value.
            GuidDataMng.setStringForKey(context, GuidDataMng.USER_INIT_PARAM, json.toString());
        } catch (Exception ex) {
            Log.e(TAG, "saveUserInitParam, ex: " + ex.toString());
        }
    }

    public static String arrayList2String(ArrayList<String> list) {
        if (list == null) {
            return "";
        }
        // A null list and an empty list both give "".
        return TextUtils.join(",", list);
    }

    /**
     * Adds the comma-separated packages to the saved list and, when notify is set, broadcasts the
     * merged list to the other apps.
     */
    public static void mergeSdkPkgList(Context context, String pkgs, boolean notify) {
        // The LinkedHashSet drops duplicates and keeps first-seen order, so merging "a,b" into a
        // saved "b,c" gives "b,c,a".
        Set<String> pkgSet = getPkgList(context);
        if (!TextUtils.isEmpty(pkgs)) {
            for (String pkg : pkgs.split(",")) {
                // Each name is trimmed and blanks are skipped, so " a , ,b" adds "a" and "b".
                if (!TextUtils.isEmpty(pkg.trim())) {
                    pkgSet.add(pkg.trim());
                }
            }
        }
        String merged = TextUtils.join(",", pkgSet);
        GuidDataMng.setStringForKey(context, GuidDataMng.BOX_PKG_LIST, merged);
        Log.d(TAG, "mergeSdkPkgList, list: " + merged + ", notify: " + notify);

        if (notify) {
            Intent intent = new Intent(ACTION_MERGE_PKG_LIST);
            intent.putExtra(EXTRA_PKG_LIST, merged);
            // Each app that receives this merges it with notify false, which ends the exchange
            // after one hop.
            context.sendBroadcast(intent);
        }
    }

    public static Set<String> getPkgList(Context context) {
        Set<String> pkgSet = new LinkedHashSet<String>();
        String saved = GuidDataMng.getStringForKey(context, GuidDataMng.BOX_PKG_LIST, "");
        if (!TextUtils.isEmpty(saved)) {
            // Saved entries are not trimmed again, because mergeSdkPkgList only ever writes
            // trimmed, non-empty names.
            for (String pkg : saved.split(",")) {
                pkgSet.add(pkg);
            }
        }
        return pkgSet;
    }
}
