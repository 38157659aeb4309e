/*
 * Builds, for a caller-supplied tag, a JSON string of named endpoint settings. getHostConfig
 * matches the tag without regard to case and hands off to one of four private builders. Each
 * builder fills a "player_host_config" object and an "httpproxy_config" object, and the first two
 * also fill a "ckey_config" object, then nests them in one result object and serialises it. The
 * builders share no state and build fresh objects on every call, so no result depends on an
 * earlier call. A tag that matches no group yields an empty string rather than JSON, which callers
 * must tell apart from the "{}" a builder returns after an exception.
 */
package com.lanvenex.mta.sdk;

import android.util.Log;

import org.json.JSONObject;

public class HostHideConfig {
    private static final String TAG = "HostHideConfig";

    /**
     * Returns the serialised config for grantTag, or "" when the tag is null or matches none of
     * the listed names. For example "SNM" and "snm" both reach getSNMHost, while "abc" falls
     * through every branch. Only case is ignored, so a tag with surrounding whitespace matches
     * nothing.
     */
    public static String getHostConfig(String grantTag) {
        // Default kept when no branch matches, so unknown tags yield "" and not "{}".
        String hostConfig = "";
        Log.i(TAG, "getHostConfig, grantTag: " + grantTag);

        // Because equalsIgnoreCase is called on the literal, a null grantTag makes every check
        // false instead of throwing. This branch and the last two each accept two spellings.
        if ("cibntv".equalsIgnoreCase(grantTag) || "cibn".equalsIgnoreCase(grantTag)) {
            hostConfig = getCIBNTVHost();
        } else if ("snm".equalsIgnoreCase(grantTag)) {
            hostConfig = getSNMHost();
        } else if ("ICNTV".equalsIgnoreCase(grantTag) || "CNTV".equalsIgnoreCase(grantTag)) {
            hostConfig = getICNTVHost();
        } else if ("GITV".equalsIgnoreCase(grantTag) || "CNR".equalsIgnoreCase(grantTag)) {
            hostConfig = getGITVHost();
        }

        return hostConfig;
    }

    /**
     * Builds the config for the first tag pair. Keys ending in "_cgi_host" or "_server_address"
     * hold full URLs with a scheme, while "mdevstat_address", "update_host", "ad_host" and
     * "mta_host" hold bare host names, so a new entry should follow the form its key family
     * already uses.
     */
    private static String getCIBNTVHost() {
        // The nested sections are attached to this object only at the end of the try block, so an
        // exception while filling any section leaves it empty and the method returns "{}".
        JSONObject resultConfig = new JSONObject();

        try {
            JSONObject playerHostConfig = new JSONObject();
            // Each primary key in this section has a matching "_bk" key on a separate bk-prefixed
            // host, except the zb pair below.
            playerHostConfig.put("time_cgi_host", "http://vv.play.site-one.example/checktime");
            playerHostConfig.put("time_cgi_host_bk", "http://bkvv.play.site-one.example/checktime");
            playerHostConfig.put("vinfo_cgi_host", "http://vv.play.site-one.example/getvinfo");
            playerHostConfig.put("vinfo_cgi_host_bk", "http://bkvv.play.site-one.example/getvinfo");
            playerHostConfig.put("vkey_cgi_host", "http://vv.play.site-one.example/getvkey");
            playerHostConfig.put("vkey_cgi_host_bk", "http://bkvv.play.site-one.example/getvkey");
            playerHostConfig.put("ad_config_cgi_host", "http://mcgi.play.site-one.example/commdatav2");
            playerHostConfig.put("sdk_config_cgi_host", "http://sdkconfig.play.site-one.example/getmfomat");
            // "zb_cgi_host_bk" repeats the primary URL, so a reader of either key reaches the same
            // endpoint.
            playerHostConfig.put("zb_cgi_host", "http://tv.site-one.example/openqq/info.zb/");
            playerHostConfig.put("zb_cgi_host_bk", "http://tv.site-one.example/openqq/info.zb/");

            // From here on the values are host names without a scheme.
            playerHostConfig.put("mdevstat_address", "mdevstat.conn.site-one.example");
            playerHostConfig.put("mdevstat_address_bk", "bkmdevstat.conn.site-one.example");
            playerHostConfig.put("update_host", "mcgi.play.site-one.example");
            // The path and its query are kept apart from "update_host", which carries neither a
            // scheme nor a path.
            playerHostConfig.put("update_host_path", "/commdatav2?cmd=51");
            playerHostConfig.put("ad_host", "site-one.example");
            playerHostConfig.put("mta_host", "omgmta.play.site-one.example");

            // This section repeats several player keys with its own values: here the time, vkey,
            // bkey and vinfo "_bk" keys hold the same URL as their primary, unlike in the player
            // section.
            JSONObject httpProxyConfig = new JSONObject();
            httpProxyConfig.put("time_cgi_host", "http://vv.play.site-one.example/checktime");
            httpProxyConfig.put("time_cgi_host_bk", "http://vv.play.site-one.example/checktime");
            httpProxyConfig.put("vkey_cgi_host", "http://vv.play.site-one.example/getvkey");
            httpProxyConfig.put("vkey_cgi_host_bk", "http://vv.play.site-one.example/getvkey");
            httpProxyConfig.put("bkey_cgi_host", "http://vv.play.site-one.example/getvbkey");
            httpProxyConfig.put("bkey_cgi_host_bk", "http://vv.play.site-one.example/getvbkey");
            httpProxyConfig.put("vinfo_cgi_host", "http://vv.play.site-one.example/getvinfo");
            httpProxyConfig.put("vinfo_cgi_host_bk", "http://vv.play.site-one.example/getvinfo");
            // "btrace_boss_cgi", "uptest_server_address" and "video_dispatch" have no "_bk"
            // counterpart.
            httpProxyConfig.put("btrace_boss_cgi", "http://btrace.play.site-one.example/kvcollect");
            httpProxyConfig.put("tpt_server_address", "http://downloadtpt.play.site-one.example");
            httpProxyConfig.put("tpt_server_address_bk", "http://bk-downloadtpt.play.site-one.example");
            httpProxyConfig.put("redirect_server_address", "http://ps-p2p.play.site-one.example");
            httpProxyConfig.put("redirect_server_address_bk", "http://bk-ps.play.site-one.example");
            httpProxyConfig.put("stun_server_address", "http://stun.play.site-one.example");
            httpProxyConfig.put("stun_server_address_bk", "http://bk-stun.play.site-one.example");
            httpProxyConfig.put("punch_server_address", "http://punch-p2p.play.site-one.example");
            httpProxyConfig.put("punch_server_address_bk", "http://bk-punch.play.site-one.example");
            httpProxyConfig.put("uptest_server_address", "http://uptest.play.site-one.example");
            httpProxyConfig.put("video_dispatch", "http://video-dispatch.play.site-one.example");

            // Only a primary "mdevstat_address" is set in this section, with the same host as the
            // player section's primary.
            httpProxyConfig.put("mdevstat_address", "mdevstat.conn.site-one.example");

            // Stored under the "ckey_config" key of the result, although its own keys are "rlog",
            // "rlog_bk", "port" and "port_bk".
            JSONObject configRlog = new JSONObject();
            configRlog.put("rlog", "rlog-video.conn.site-one.example");
            configRlog.put("rlog_bk", "bkrlog-video.conn.site-one.example");
            // Ports are put as JSON numbers, not strings.
            configRlog.put("port", 9917);
            configRlog.put("port_bk", 9918);

            // The three nested objects are attached last, and the toString call at the end
            // serialises them together into one string.
            resultConfig.put("player_host_config", playerHostConfig);
            resultConfig.put("httpproxy_config", httpProxyConfig);
            resultConfig.put("ckey_config", configRlog);
        } catch (Exception ex) {
            // The exception is only logged at info level. The method still returns whatever
            // resultConfig holds, which is "{}" when the failure came before the attachments.
            Log.i(TAG, "getCIBNTVHost, ex: " + ex.toString());
        }

        return resultConfig.toString();
    }

    /**
     * Uses the same key set and layout as getCIBNTVHost with its own hosts. In getCIBNTVHost the
     * player and proxy "mdevstat_address" entries share one host; here they point at different
     * hosts.
     */
    private static String getSNMHost() {
        JSONObject resultConfig = new JSONObject();

        try {
            JSONObject playerHostConfig = new JSONObject();
            playerHostConfig.put("time_cgi_host", "http://vv.play.site-two.example/checktime");
            playerHostConfig.put("time_cgi_host_bk", "http://bkvv.play.site-two.example/checktime");
            playerHostConfig.put("vinfo_cgi_host", "http://vv.play.site-two.example/getvinfo");
            playerHostConfig.put("vinfo_cgi_host_bk", "http://bkvv.play.site-two.example/getvinfo");
            playerHostConfig.put("vkey_cgi_host", "http://vv.play.site-two.example/getvkey");
            playerHostConfig.put("vkey_cgi_host_bk", "http://bkvv.play.site-two.example/getvkey");
            playerHostConfig.put("ad_config_cgi_host", "http://mcgi.play.site-two.example/commdatav2");
            playerHostConfig.put("sdk_config_cgi_host", "http://sdkconfig.play.site-two.example/getmfomat");
            playerHostConfig.put("zb_cgi_host", "http://tv.site-two.example/openqq/info.zb/");
            playerHostConfig.put("zb_cgi_host_bk", "http://tv.site-two.example/openqq/info.zb/");

            playerHostConfig.put("mdevstat_address", "mdevstat.play.site-two.example");
            playerHostConfig.put("mdevstat_address_bk", "bkmdevstat.play.site-two.example");
            playerHostConfig.put("update_host", "mcgi.play.site-two.example");
            playerHostConfig.put("update_host_path", "/commdatav2?cmd=51");
            playerHostConfig.put("ad_host", "site-two.example");
            playerHostConfig.put("mta_host", "omgmta.play.site-two.example");

            JSONObject httpProxyConfig = new JSONObject();
            httpProxyConfig.put("time_cgi_host", "http://vv.play.site-two.example/checktime");
            // As in getCIBNTVHost, these proxy "_bk" entries repeat their primary URL.
            httpProxyConfig.put("time_cgi_host_bk", "http://vv.play.site-two.example/checktime");
            httpProxyConfig.put("vkey_cgi_host", "http://vv.play.site-two.example/getvkey");
            httpProxyConfig.put("vkey_cgi_host_bk", "http://vv.play.site-two.example/getvkey");
            httpProxyConfig.put("bkey_cgi_host", "http://vv.play.site-two.example/getvbkey");
            httpProxyConfig.put("bkey_cgi_host_bk", "http://vv.play.site-two.example/getvbkey");
            httpProxyConfig.put("vinfo_cgi_host", "http://vv.play.site-two.example/getvinfo");
            httpProxyConfig.put("vinfo_cgi_host_bk", "http://vv.play.site-two.example/getvinfo");
            httpProxyConfig.put("btrace_boss_cgi", "http://btrace.play.site-two.example/kvcollect");
            httpProxyConfig.put("tpt_server_address", "http://downloadtpt.play.site-two.example");
            httpProxyConfig.put("tpt_server_address_bk", "http://bk-downloadtpt.play.site-two.example");
            httpProxyConfig.put("redirect_server_address", "http://ps-p2p.play.site-two.example");
            httpProxyConfig.put("redirect_server_address_bk", "http://bk-ps.play.site-two.example");
            httpProxyConfig.put("stun_server_address", "http://stun.play.site-two.example");
            httpProxyConfig.put("stun_server_address_bk", "http://bk-stun.play.site-two.example");
            httpProxyConfig.put("punch_server_address", "http://punch-p2p.play.site-two.example");
            httpProxyConfig.put("punch_server_address_bk", "http://bk-punch.play.site-two.example");
            httpProxyConfig.put("uptest_server_address", "http://uptest.play.site-two.example");
            httpProxyConfig.put("video_dispatch", "http://video-dispatch.play.site-two.example");

            httpProxyConfig.put("mdevstat_address", "mdevstat.conn.site-two.example");

            // Port numbers match those in getCIBNTVHost.
            JSONObject configRlog = new JSONObject();
            configRlog.put("rlog", "rlog-video.conn.site-two.example");
            configRlog.put("rlog_bk", "bkrlog-video.conn.site-two.example");
            configRlog.put("port", 9917);
            configRlog.put("port_bk", 9918);

            resultConfig.put("player_host_config", playerHostConfig);
            resultConfig.put("httpproxy_config", httpProxyConfig);
            resultConfig.put("ckey_config", configRlog);
        } catch (Exception ex) {
            // Failure handling as in getCIBNTVHost: the exception is only logged, and the result
            // is "{}" if the failure comes before the attachments.
            Log.i(TAG, "getSNMHost, ex: " + ex.toString());
        }

        return resultConfig.toString();
    }

    /**
     * Differs from the first two builders in four ways. The player section adds the numeric
     * "mdevstat_address_port" and "mdevstat_address_port_bk" keys. The proxy "_bk" URLs use the
     * separate bk host instead of repeating the primary. The proxy section has no
     * "stun_server_address_bk". No "ckey_config" section is produced, so a reader of this result
     * cannot rely on that key.
     */
    private static String getICNTVHost() {
        JSONObject resultConfig = new JSONObject();

        try {
            JSONObject playerHostConfig = new JSONObject();
            playerHostConfig.put("time_cgi_host", "http://vv.play.site-three.example/checktime");
            playerHostConfig.put("time_cgi_host_bk", "http://bkvv.play.site-three.example/checktime");
            playerHostConfig.put("vinfo_cgi_host", "http://vv.play.site-three.example/getvinfo");
            playerHostConfig.put("vinfo_cgi_host_bk", "http://bkvv.play.site-three.example/getvinfo");
            playerHostConfig.put("vkey_cgi_host", "http://vv.play.site-three.example/getvkey");
            playerHostConfig.put("vkey_cgi_host_bk", "http://bkvv.play.site-three.example/getvkey");
            playerHostConfig.put("ad_config_cgi_host", "http://mcgi.play.site-three.example/commdatav2");
            playerHostConfig.put("sdk_config_cgi_host", "http://sdkconfig.play.site-three.example/getmfomat");
            playerHostConfig.put("zb_cgi_host", "http://tv.site-three.example/openqq/info.zb/");
            playerHostConfig.put("zb_cgi_host_bk", "http://tv.site-three.example/openqq/info.zb/");

            playerHostConfig.put("mdevstat_address", "mdevstat.play.site-three.example");
            playerHostConfig.put("mdevstat_address_bk", "bkmdevstat.play.site-three.example");
            // Stored as JSON numbers next to the host names; only this builder sets these two
            // keys.
            playerHostConfig.put("mdevstat_address_port", 1863);
            playerHostConfig.put("mdevstat_address_port_bk", 1864);

            playerHostConfig.put("update_host", "mcgi.play.site-three.example");
            playerHostConfig.put("update_host_path", "/commdatav2?cmd=51");

            playerHostConfig.put("ad_host", "site-three.example");
            playerHostConfig.put("mta_host", "omgmta.play.site-three.example");

            JSONObject httpProxyConfig = new JSONObject();
            httpProxyConfig.put("time_cgi_host", "http://vv.play.site-three.example/checktime");
            // Unlike in the first two builders, this "_bk" entry points at the bk-prefixed host.
            httpProxyConfig.put("time_cgi_host_bk", "http://bkvv.play.site-three.example/checktime");
            httpProxyConfig.put("vkey_cgi_host", "http://vv.play.site-three.example/getvkey");
            httpProxyConfig.put("vkey_cgi_host_bk", "http://bkvv.play.site-three.example/getvkey");
            httpProxyConfig.put("bkey_cgi_host", "http://vv.play.site-three.example/getvbkey");
            httpProxyConfig.put("bkey_cgi_host_bk", "http://bkvv.play.site-three.example/getvbkey");
            httpProxyConfig.put("vinfo_cgi_host", "http://vv.play.site-three.example/getvinfo");
            httpProxyConfig.put("vinfo_cgi_host_bk", "http://bkvv.play.site-three.example/getvinfo");
            httpProxyConfig.put("btrace_boss_cgi", "http://btrace.play.site-three.example/kvcollect");
            httpProxyConfig.put("tpt_server_address", "http://downloadtpt.play.site-three.example");
            httpProxyConfig.put("tpt_server_address_bk", "http://bk-downloadtpt.play.site-three.example");
            httpProxyConfig.put("redirect_server_address", "http://ps-p2p.play.site-three.example");
            httpProxyConfig.put("redirect_server_address_bk", "http://bk-ps.play.site-three.example");
            httpProxyConfig.put("stun_server_address", "http://stun.play.site-three.example");
            // No "stun_server_address_bk" is put here or in getGITVHost.
            httpProxyConfig.put("punch_server_address", "http://punch-p2p.play.site-three.example");
            httpProxyConfig.put("punch_server_address_bk", "http://bk-punch.play.site-three.example");
            httpProxyConfig.put("uptest_server_address", "http://uptest.play.site-three.example");
            httpProxyConfig.put("video_dispatch", "http://video-dispatch.play.site-three.example");

            // This host sits in a different domain from the rest of this builder, and getGITVHost
            // puts the same value under this key.
            httpProxyConfig.put("mdevstat_address", "mdevstat.conn.site-five.example");

            // Only two sections are attached, so the result has no "ckey_config" key.
            resultConfig.put("player_host_config", playerHostConfig);
            resultConfig.put("httpproxy_config", httpProxyConfig);
        } catch (Exception ex) {
            // Same log-only handling; the result is "{}" if the failure precedes the attachments.
            Log.i(TAG, "getICNTVHost, ex: " + ex.toString());
        }

        return resultConfig.toString();
    }

    /**
     * Mirrors the layout of getICNTVHost, except that the player section has no mdevstat port
     * keys. As there, the proxy "_bk" URLs use the bk host, no "stun_server_address_bk" is set and
     * no "ckey_config" is produced.
     */
    private static String getGITVHost() {
        JSONObject resultConfig = new JSONObject();

        try {
            JSONObject playerHostConfig = new JSONObject();
            playerHostConfig.put("time_cgi_host", "http://vv.play.site-four.example/checktime");
            playerHostConfig.put("time_cgi_host_bk", "http://bkvv.play.site-four.example/checktime");
            playerHostConfig.put("vinfo_cgi_host", "http://vv.play.site-four.example/getvinfo");
            playerHostConfig.put("vinfo_cgi_host_bk", "http://bkvv.play.site-four.example/getvinfo");
            playerHostConfig.put("vkey_cgi_host", "http://vv.play.site-four.example/getvkey");
            playerHostConfig.put("vkey_cgi_host_bk", "http://bkvv.play.site-four.example/getvkey");
            playerHostConfig.put("ad_config_cgi_host", "http://mcgi.play.site-four.example/commdatav2");
            playerHostConfig.put("sdk_config_cgi_host", "http://sdkconfig.play.site-four.example/getmfomat");
            playerHostConfig.put("zb_cgi_host", "http://tv.site-four.example/openqq/info.zb/");
            playerHostConfig.put("zb_cgi_host_bk", "http://tv.site-four.example/openqq/info.zb/");

            // The player mdevstat entries carry host names only, with no port keys.
            playerHostConfig.put("mdevstat_address", "mdevstat.play.site-four.example");
            playerHostConfig.put("mdevstat_address_bk", "bkmdevstat.play.site-four.example");
            playerHostConfig.put("update_host", "mcgi.play.site-four.example");
            playerHostConfig.put("update_host_path", "/commdatav2?cmd=51");
            playerHostConfig.put("ad_host", "site-four.example");
            playerHostConfig.put("mta_host", "omgmta.play.site-four.example");

            JSONObject httpProxyConfig = new JSONObject();
            httpProxyConfig.put("time_cgi_host", "http://vv.play.site-four.example/checktime");
            httpProxyConfig.put("time_cgi_host_bk", "http://bkvv.play.site-four.example/checktime");
            httpProxyConfig.put("vkey_cgi_host", "http://vv.play.site-four.example/getvkey");
            httpProxyConfig.put("vkey_cgi_host_bk", "http://bkvv.play.site-four.example/getvkey");
            httpProxyConfig.put("bkey_cgi_host", "http://vv.play.site-four.example/getvbkey");
            httpProxyConfig.put("bkey_cgi_host_bk", "http://bkvv.play.site-four.example/getvbkey");
            httpProxyConfig.put("vinfo_cgi_host", "http://vv.play.site-four.example/getvinfo");
            httpProxyConfig.put("vinfo_cgi_host_bk", "http://bkvv.play.site-four.example/getvinfo");
            httpProxyConfig.put("btrace_boss_cgi", "http://btrace.play.site-four.example/kvcollect");
            httpProxyConfig.put("tpt_server_address", "http://downloadtpt.play.site-four.example");
            httpProxyConfig.put("tpt_server_address_bk", "http://bk-downloadtpt.play.site-four.example");
            httpProxyConfig.put("redirect_server_address", "http://ps-p2p.play.site-four.example");
            httpProxyConfig.put("redirect_server_address_bk", "http://bk-ps.play.site-four.example");
            httpProxyConfig.put("stun_server_address", "http://stun.play.site-four.example");
            httpProxyConfig.put("punch_server_address", "http://punch-p2p.play.site-four.example");
            httpProxyConfig.put("punch_server_address_bk", "http://bk-punch.play.site-four.example");
            httpProxyConfig.put("uptest_server_address", "http://uptest.play.site-four.example");
            httpProxyConfig.put("video_dispatch", "http://video-dispatch.play.site-four.example");

            // Same host that getICNTVHost puts under this key.
            httpProxyConfig.put("mdevstat_address", "mdevstat.conn.site-five.example");

            // Only two sections are attached, so the result has no "ckey_config".
            resultConfig.put("player_host_config", playerHostConfig);
            resultConfig.put("httpproxy_config", httpProxyConfig);
        } catch (Exception ex) {
            // Same log-only handling as the other builders.
            Log.i(TAG, "getGITVHost, ex: " + ex.toString());
        }

        return resultConfig.toString();
    }
}
