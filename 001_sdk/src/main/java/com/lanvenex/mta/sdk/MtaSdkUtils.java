/*
 * Static helpers. Two ask about, or open, the screen for the permission to write system settings.
 * Two read the Wi-Fi and eth0 MAC addresses. One builds the QUA string from ConfigDataMng. The MAC
 * helpers and startWriteSettings log failures and return "" or false rather than throwing.
 */
package com.lanvenex.mta.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;

public class MtaSdkUtils {
    private static final String TAG = "MtaSdkUtils";

    public static boolean isWriteSetting(Context context) {
        return Settings.System.canWrite(context);
    }

    /**
     * Opens the screen where the user lets this package write the system settings.
     *
     * @return true when it was started
     */
    public static boolean startWriteSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets a non-activity context, such as the service, start this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "startWriteSettings, ex: " + ex.toString());
            return false;
        }
    }

    public static String getWifiMacAddr(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // Any missing step (no manager, no connection info or no address) yields "".
            return mac == null ? "" : mac;
        } catch (Exception ex) {
            Log.e(TAG, "getWifiMacAddr, ex: " + ex.toString());
            return "";
        }
    }

    public static String getEthMac(Context context) {
        try {
            NetworkInterface eth0 = NetworkInterface.getByName("eth0");
            // Null when there is no eth0 interface or it has no hardware address.
            byte[] mac = eth0 == null ? null : eth0.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Each byte becomes two lowercase hex digits, so {0x0a, -1} becomes "0a:ff". For a
                // negative byte, %02x prints the unsigned value.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            Log.e(TAG, "getEthMac, ex: " + ex.toString());
            return "";
        }
    }

    /**
     * The QUA text: PR, PT, CHID, VN, VN_CODE, BD and MD as KEY=value pairs joined by "&".
     */
    public static String getTvAppQUA(Context context, String pr, String versionCode, String versionName,
                                     boolean isNeedEncode) {
        ConfigDataMng config = ConfigDataMng.getInstance();
        // Values go in as they are, so a null part appears as "null". For example, pr "TV" with
        // the test config gives "PR=TV&PT=PT1&CHID=100&VN=1.0.0&VN_CODE=1&BD=board&MD=model".
        String qua = "PR=" + pr + "&PT=" + config.getPT() + "&CHID=" + config.getChnnlId()
                + "&VN=" + versionName + "&VN_CODE=" + versionCode
                + "&BD=" + config.getBD() + "&MD=" + config.getMD();
        if (isNeedEncode) {
            try {
                // The whole string is encoded at once, so its own separators become %26 and %3D.
                // If the charset is not supported, the plain string is returned.
                qua = URLEncoder.encode(qua, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "getTvAppQUA, ex: " + ex.toString());
            }
        }
        return qua;
    }
}
