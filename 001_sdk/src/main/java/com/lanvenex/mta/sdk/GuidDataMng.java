/*
 * Resolves a device guid and secret tied to the current pt value from ConfigDataMng, trying local
 * sources before the network. isHasGUID walks the sources in order: this app's preferences, the
 * preferences of two other packages, an encrypted file on external storage, a cache file, an
 * encrypted system setting, and finally the same preference file inside packages listed by
 * MtaPkgReceiver. Any source that succeeds goes through saveData, which copies the pair into this
 * app's preferences, the external file and the system setting, then reports it through
 * GuidGetCallback. startCheckGUID runs the server request on a background thread with at most
 * three attempts, guarded by the isFetchGuiding flag. Static helpers build Q-UA strings and read
 * or write the shared preference file.
 */
package com.lanvenex.mta.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GuidDataMng {
    private static final String TAG = "GuidDataMngSDK";
	/**
	 * Default request address; genNewUrl overwrites this instance field on every makeRequestUrl
	 * call when ConfigDataMng supplies a host, and the last value written persists.
	 */
	private String GUID_REQ_URL = "https://guid.tvbox.example/pivos-tvbin/auth/get_guid";

	//获取guid的最大重试次数
	private static final int GUID_REQUEST_MAX_COUNT = 3;
    /**
     * Preference file used by getStringForKey and setStringForKey; fetchGuidFromOtherApp opens a
     * file of the same name inside other packages, so renaming it breaks lookup across apps.
     */
    public static final String PREFS_NAME = "mta_sdk_pref";
    public static final String BOX_GUID = "box_guid";
    public static final String BOX_GUID_SECRET = "box_guid_secret";
    /**
     * Holds the pt that was current when the guid was saved; a stored guid is accepted by the
     * fallbacks only when this equals the configured pt, ignoring case.
     */
    public static final String BOX_PT = "box_pt";
    public static final String BOX_CHANNEL = "box_channel";
    public static final String BOX_START_TIME = "box_start_time";
    public static final String BOX_END_TIME = "box_end_time";
    public static final String BOX_PKG_LIST = "box_pkg_list";
    
    /**
     * Sent as the flag parameter when the request asks the server to bind the current pt to the
     * existing guid instead of issuing a new one.
     */
    private static final int REQUEST_TYPE_CHANGE_PT = 4;
    public static final String USER_INIT_PARAM = "user_init_param";
    /**
     * Settings.System key holding the DES-encrypted five-field string built by genSaveGuidString.
     */
    public static final String SETTINGS_GUID_KEY = "settings_guid_key";
    
    private Context context;
	private GuidGetCallback callback;
	/**
	 * Volatile because startCheckGUID sets it on the caller's thread and the worker thread clears
	 * it; while true, further fetch requests return at once.
	 */
	private volatile boolean isFetchGuiding = false;
	
	/**
	 * Keys of the maps returned by getGuidFromSaveData and getSDKGuidFromSdcard; a map counts as a
	 * hit only when both keys are present.
	 */
	private final String MAP_KEY_GUID = "guid";
	private final String MAP_KEY_SECRET = "secret";
	
	/**
	 * isNewGuid is true only when the server issued a fresh guid; empty guid and secret with false
	 * means every request attempt failed.
	 */
	public interface GuidGetCallback {
		public void getGuidState(String guid, String secret, boolean isNewGuid);
	}
	
	/**
	 * The callback may be null; every call site checks it before use.
	 */
	public GuidDataMng(Context context, GuidGetCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	/**
	 * Returns true as soon as any source yields a guid; only the network-free sources are tried
	 * here, and false means all of them failed.
	 */
	public boolean isHasGUID() {
		String appGuid = getStringForKey(context, BOX_GUID, "");
		String guidPt = getStringForKey(context, BOX_PT, "");
		String pt = ConfigDataMng.getInstance().getPT();
        Log.d(TAG, "appGuid: " + appGuid + ", guidPt: " + guidPt + ", configPt: " + pt);
		if (!TextUtils.isEmpty(appGuid)) {
			// When the stored pt still matches, both backup copies are rewritten so the external
			// file and system setting stay current; no callback is fired on this path.
			if(pt.equalsIgnoreCase(guidPt)) {
				//准备写到sd卡
				saveSDKGuidToSdcard(appGuid, getStringForKey(context, BOX_GUID_SECRET, ""));
				//准备写到调试板setting
				saveGuidToSystemSettings(appGuid, getStringForKey(context, BOX_GUID_SECRET, ""));
			}
			// A stored guid returns true even when its pt differs from the configured pt, without
			// refreshing the copies.
			return true;
		} else if (getUpgradeServiceGuid(pt)) {
		    Log.d(TAG, "guid from upgrade service");
		    return true;
		} else if (getVideoSPGuid(pt)) {
		    Log.d(TAG, "guid from video app");
		    return true;
		} else {
            // External file first, then the cache file, then the system setting; each later source
            // is read only when the previous map lacks a guid or secret.
            HashMap<String, String> guidMap = getSDKGuidFromSdcard(context, pt);
            if (guidMap.size() < 0 || !guidMap.containsKey(MAP_KEY_GUID)
                    || !guidMap.containsKey(MAP_KEY_SECRET)) {
                Log.d(TAG, "guid from sdk sdcard failed.");
                // The cache file's raw line is accepted only if it has the same five-field pipe
                // format as the system setting.
                String videoGuid = getVideoGuidFromSdcard();
                guidMap = getGuidFromSaveData(videoGuid, pt);
            }
            
            if (guidMap.size() < 0 || !guidMap.containsKey(MAP_KEY_GUID)
                    || !guidMap.containsKey(MAP_KEY_SECRET)) {
                Log.d(TAG, "guid from video sdcard failed.");
                String settingsGuid = Settings.System.getString(
                        context.getContentResolver(), SETTINGS_GUID_KEY);
                // saveGuidToSystemSettings stores this value encrypted, so it must be decrypted
                // before getGuidFromSaveData can split it.
                settingsGuid = DESCoder.decryptData(settingsGuid);
                guidMap = getGuidFromSaveData(settingsGuid, pt);
            }
            
            if (guidMap.size() >= 0 && guidMap.containsKey(MAP_KEY_GUID)
                    && guidMap.containsKey(MAP_KEY_SECRET)) {
                String guid = guidMap.get(MAP_KEY_GUID);
                String secret = guidMap.get(MAP_KEY_SECRET);
                Log.d(TAG, "guid: " + guid);
                // Copying the recovered pair back into this app's preferences makes the next call
                // succeed on the first branch.
                saveData(guid, secret);
                
                if (callback != null) {
                    callback.getGuidState(guid, secret, false);
                }
                return true;
            }
            Log.d(TAG, "guid from system settings failed.");
		}
		
        // Last local source; its result is the final answer of this method.
        return fetchGuidFromOtherApp(context, pt);
	}
	
	/**
	 * @param saveGuid,  "guid|secret|pr|pt|channel"
	 * @return map with guid and secret, empty when the data is invalid or the pt does not match
	 */
	 private HashMap<String, String> getGuidFromSaveData(String saveGuid, String pt) {
        // Example: "g1|s1|p|T1|c" with pt "t1" yields guid g1 and secret s1, because pt is
        // compared ignoring case; the pr and channel fields are not checked.
        HashMap<String, String> guidMap = new HashMap<String, String>();
        
        if (TextUtils.isEmpty(saveGuid) || !saveGuid.contains("|")) {
            return guidMap;
        }
        
        String strings[] = saveGuid.split("\\|");
        // String.split drops trailing empty strings, so "g|s|p|t|" gives four fields and is
        // rejected; exactly five are required.
        if (strings.length != 5) {
            return guidMap;
        }
        
        String setGuid = strings[0];
        String setSecret = strings[1];
        String setPt = strings[3];
        
        if (TextUtils.isEmpty(setGuid) || TextUtils.isEmpty(setSecret)) {
            return guidMap;
        }
        
        if (TextUtils.isEmpty(setPt) || !setPt.equalsIgnoreCase(pt)) {
            return guidMap;
        }
        
        guidMap.put(MAP_KEY_GUID, setGuid);
        guidMap.put(MAP_KEY_SECRET, setSecret);
        
        return guidMap;
    }
	
    /**
     * Field order guid, secret, pr, pt, channel must match the indexes read in
     * getGuidFromSaveData; pt here is always the configured value, not the one stored in
     * preferences.
     */
    private String genSaveGuidString(String guid, String secret) {
        String pr = ConfigDataMng.getInstance().getPR();
        String channelId = ConfigDataMng.getInstance().getChnnlId();
        String pt = ConfigDataMng.getInstance().getPT();
        
        String settingGuid = guid + "|" + secret + "|" + pr + "|" + pt + "|" + channelId;
        return settingGuid;
    }
	
	/**
	 * On Android M and later the write needs the permission reported by
	 * MtaSdkUtils.isWriteSetting; below M writing is attempted directly.
	 */
	private void saveGuidToSystemSettings(String guid, String secret) {
        String settingGuid = genSaveGuidString(guid, secret);
        
        boolean isCanWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isCanWrite = MtaSdkUtils.isWriteSetting(context);
        }
        Log.e(TAG, "saveGuidToSystemSettings, isCanWrite: " + isCanWrite);

        if (isCanWrite) {
            Settings.System.putString(context.getContentResolver(), SETTINGS_GUID_KEY,
                    DESCoder.encryptData(settingGuid));
        } else {
            // Opens the write-settings screen at most once per MtaReportService instance:
            // isShowWriteSetting keeps the result of startWriteSettings, and the screen is started
            // again only while that flag is false.
            if (null != MtaReportService.getInstance()
                    && !MtaReportService.getInstance().isShowWriteSetting) {
                MtaReportService.getInstance().isShowWriteSetting =
                        MtaSdkUtils.startWriteSettings(context);
            }
        }
	}
	
	/**
	 * Reads another package's preferences through a package context; any failure, such as the
	 * package being absent, returns false. A pair is taken only when guid and secret are non-empty
	 * and the stored pt matches, and then it is saved and reported.
	 */
	private boolean getUpgradeServiceGuid(String pt) {
        String usGuid="", usSecret="", usPT="";
        try {
            Context otherAppsCtx = context.createPackageContext(
                    "com.lanvenex.autoupgrade", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences sharedPre =
                    otherAppsCtx.getSharedPreferences(
                            "autoupgrade_pref", Context.MODE_WORLD_READABLE|Context.MODE_MULTI_PROCESS);
            usGuid = sharedPre.getString(BOX_GUID, "");
            usSecret = sharedPre.getString(BOX_GUID_SECRET, "");
            usPT = sharedPre.getString(BOX_PT, "");
        } catch (Exception ex) {
            Log.d(TAG, "ex: " + ex.toString());
            return false;
        }
        
        Log.d(TAG, "getUpgradeServiceGuid, usGuid: " + usGuid + ", usPT: " + usPT + ", pt: " + pt);
        if (!TextUtils.isEmpty(usGuid)
            && !TextUtils.isEmpty(usSecret)
            && pt.equalsIgnoreCase(usPT)) {
            saveData(usGuid, usSecret);
            if (callback != null) {
                callback.getGuidState(usGuid, usSecret, false);
            }
            
            return true;
        }
        
        return false;
    }
	
	/**
	 * Checks two packages in turn with the same file and keys; exceptions are only logged, so a
	 * failed read leaves the values from before and the pt check rejects them.
	 */
	private boolean getVideoSPGuid(String pt) {
        String usGuid="", usSecret="", usPT="";
        try {
            Context otherAppsCtx = context.createPackageContext(
                    "com.lanvenex.video", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences sharedPre =
                    otherAppsCtx.getSharedPreferences(
                            "open_preferences", Context.MODE_WORLD_READABLE);
            usGuid = sharedPre.getString("guid", "");
            usSecret = sharedPre.getString("guid_secret", "");
            usPT = sharedPre.getString("guid_pt", "");
        } catch (Exception ex) {
            Log.d(TAG, "ex: " + ex.toString());
        }
        
        Log.d(TAG, "getVideoSPGuid[com.lanvenex.video], usGuid: " + usGuid
                + ", usPT: " + usPT + ", pt: " + pt);
        if (!TextUtils.isEmpty(usGuid)
            && !TextUtils.isEmpty(usSecret)
            && pt.equalsIgnoreCase(usPT)) {
            saveData(usGuid, usSecret);
            if (callback != null) {
                callback.getGuidState(usGuid, usSecret, false);
            }
            
            return true;
        }
        
        // Reached only when the first package gave no matching pair; if this read throws, the
        // rejected values from the first read remain and fail the same check again.
        try {
            Context otherAppsCtx = context.createPackageContext(
                    "com.lanvenex.tvvideo", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences sharedPre =
                    otherAppsCtx.getSharedPreferences(
                            "open_preferences", Context.MODE_WORLD_READABLE);
            usGuid = sharedPre.getString("guid", "");
            usSecret = sharedPre.getString("guid_secret", "");
            usPT = sharedPre.getString("guid_pt", "");
        } catch (Exception ex) {
            Log.d(TAG, "ex: " + ex.toString());
        }
        
        Log.d(TAG, "getVideoSPGuid[com.lanvenex.tvvideo], usGuid: " + usGuid
                + ", usPT: " + usPT + ", pt: " + pt);
        if (!TextUtils.isEmpty(usGuid)
            && !TextUtils.isEmpty(usSecret)
            && pt.equalsIgnoreCase(usPT)) {
            saveData(usGuid, usSecret);
            if (callback != null) {
                callback.getGuidState(usGuid, usSecret, false);
            }
            
            return true;
        }
        
        return false;
    }

	/**
	 * pt and channel come from the current configuration, so a pair recovered from any source is
	 * rebound to the current pt. The preference writes must come before saveSDKGuidToSdcard,
	 * because that method reads BOX_PT back.
	 */
	private void saveData(String guid, String guidSecret) {
        String pt = ConfigDataMng.getInstance().getPT();
        String channel = ConfigDataMng.getInstance().getChnnlId();
        setStringForKey(context, BOX_GUID, guid);
        setStringForKey(context, BOX_GUID_SECRET, guidSecret);
        setStringForKey(context, BOX_PT, pt);
        setStringForKey(context, BOX_CHANNEL, channel);
        
        //准备写到sd卡
        saveSDKGuidToSdcard(guid, guidSecret);
        //准备写到调试板setting
        saveGuidToSystemSettings(guid, guidSecret);
    }
	
	/**
	 * With an empty host the previous address is kept, which may be one set by an earlier call.
	 */
	private void genNewUrl() {
		String host = ConfigDataMng.getInstance().getHost();
		if (!TextUtils.isEmpty(host)) {
			GUID_REQ_URL = "https://" + host + "/pivos-tvbin/auth/get_guid";
		}
	}
	
	/**
	 * Builds the GET query and signs it. Only mac_address, mac_wire, a fixed magic value, qua and
	 * version are signed, joined in this key order with the MAC values URL-encoded; device_id,
	 * guid and flag are not covered by the signature.
	 */
	private String makeRequestUrl(boolean isRequestNew) {
		genNewUrl();
		int version = 2;
		String wifiMac = MtaSdkUtils.getWifiMacAddr(context);
		String eth0Mac = MtaSdkUtils.getEthMac(context);

        // qua is generated with encoding requested and is inserted into both the query and the
        // sign string exactly as returned.
        String qua = genSelfMtaQUA(context, true, "");
        
		StringBuilder urlBuilder = new StringBuilder(GUID_REQ_URL);
		urlBuilder.append("?version=" +version);
		urlBuilder.append("&device_id=" +getAndroidID());
		urlBuilder.append("&mac_address=" +wifiMac);
		urlBuilder.append("&format=json");
		urlBuilder.append("&mac_wire=" +eth0Mac);
		
		// When not asking for a new guid, the stored guid plus the bind flag are sent so the
		// server ties the current pt to it.
		if (!isRequestNew) {
			String appGuid = getStringForKey(context, BOX_GUID, "");
			urlBuilder.append("&guid=" +appGuid);
			urlBuilder.append("&flag="+REQUEST_TYPE_CHANGE_PT);
			Log.d(TAG, "makeRequestUrl, don't request new GUID, bind new PT to GUID only");
		}
		
		urlBuilder.append("&Q-UA=" +qua);
		
		StringBuilder signBuilder = new StringBuilder();
		signBuilder.append("mac_address=" +URLEncoder.encode(wifiMac));
		signBuilder.append("&mac_wire=" +URLEncoder.encode(eth0Mac));
		signBuilder.append("&magic=" +"YOUR_SIGN_MAGIC");
		signBuilder.append("&qua=" +qua);
		signBuilder.append("&version=" +version);
		String sha1 = SHA1(signBuilder.toString());
		urlBuilder.append("&sign="+sha1);
    	
		return urlBuilder.toString();
	}
	
	/**
	 * Returns the whole body with line breaks removed; a non-200 status or any exception yields an
	 * empty string, which parseGuidResult then fails to parse, so the attempt counts as failed.
	 * Only a connect timeout of 10 seconds is set.
	 */
	private String connectUrl(String strUrl) {
		StringBuffer sbResult = new StringBuffer();
		HttpURLConnection http = null;
		try {
			URL url = new URL(strUrl);
			// Both protocols are handled the same way after the cast; the https branch only checks
			// the connection type.
			if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection(); 
				http = https;
			} else {
				http = (HttpURLConnection) url.openConnection();
			}
			http.setDoInput(true);
			http.setConnectTimeout(10000);
			http.setRequestMethod("GET");
			http.setRequestProperty("accept", "*/*");
			
			int resCode = http.getResponseCode();
			if (resCode == 200)
			{
				InputStream input = http.getInputStream();
				BufferedReader data = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				String strLine = "";
				while ((strLine = data.readLine()) != null) {
					sbResult.append(strLine);
				}
				input.close();
			}
		} catch (Exception ex) {
			Log.d(TAG, "Exception: " + ex.getMessage());
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}

		return sbResult.toString();
	}
	
	/**
	 * Expects a "result" object with "ret" 0 and, for a new guid, a "data" object with "guid" and
	 * "guid_secret". A missing key or invalid JSON throws, is caught, and returns false so the
	 * caller retries.
	 */
	private boolean parseGuidResult(String content, boolean isRequestNew) {
		try
		{
			Log.d(TAG, "parseResult, length: " + content.length());
			JSONObject json = new JSONObject(content);
			JSONObject result = json.getJSONObject("result");
			if (result.getInt("ret") != 0)
			{
				return false;
			}
			// For a pt rebind the response data is ignored; the stored pair is re-saved so BOX_PT
			// and the copies carry the current pt.
			if (!isRequestNew) {
				String appGuid = getStringForKey(context, BOX_GUID, "");
				String appSecret = getStringForKey(context, BOX_GUID_SECRET, "");
				saveData(appGuid, appSecret);
	            Log.d(TAG, "parseResult, change guid pt ok");
	            if (callback != null) {
					callback.getGuidState(appGuid, appSecret, false);
				}
				return true;
			}
			
			JSONObject data = json.getJSONObject("data");
			String guid = data.getString("guid");
			String guidSecret = data.getString("guid_secret");
			Log.d(TAG, "parse guid: " + guid);

			// An empty guid or one equal to this constant is rejected and nothing is saved.
			if (TextUtils.isEmpty(guid) || "00000000000000000000000000000000".equals(guid))
			{
				return false;
			}
			
			// Saved before the callback so a listener reading preferences sees the new pair.
			saveData(guid, guidSecret);
			
			if (callback != null) {
				callback.getGuidState(guid, guidSecret, true);
			}
			
			return true;
		}
		catch (Exception e) {
			Log.d(TAG, "Exception: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * The URL is built on the caller's thread before the busy check, so makeRequestUrl and
	 * genNewUrl run even when a fetch is already in progress and this call returns early.
	 */
	public void startCheckGUID(final boolean isRequestNew){
		final String requestUrl = makeRequestUrl(isRequestNew);
        Log.d(TAG, ", isFetchGuiding: " + isFetchGuiding + ", isRequestNew: " + isRequestNew);

		if (isFetchGuiding) {
			return;
		}
		isFetchGuiding = true;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isOk = false;
				int guidRequestCount = 0;
				// Each attempt sleeps 200 ms, including a successful one. Example: three failures
				// make three requests and roughly 600 ms of sleep plus network time, then the
				// empty-guid callback.
				do {
					guidRequestCount++;
					String result = connectUrl(requestUrl);
					isOk = parseGuidResult(result, isRequestNew);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while(!isOk && guidRequestCount < GUID_REQUEST_MAX_COUNT);
				
				if (!isOk && guidRequestCount >= GUID_REQUEST_MAX_COUNT) {
				    if (callback != null) {
						callback.getGuidState("", "", false);
					}
				}
				// Cleared only after the loop and callback finish, so a new fetch can start only
				// after this one ends.
				isFetchGuiding = false;
			}
		});	
		thread.start();
	}
	
	/**
	 * Overwrites .report.dat in the hidden directory with the DES-encrypted line "guid;secret;pt";
	 * pt is the stored BOX_PT, falling back to the configured pt. Nothing is written when external
	 * storage is not mounted, and errors are only logged.
	 */
	private void saveSDKGuidToSdcard(String guid, String secret) {
        String sdcardPath = getSdcardPath(context);
        if (TextUtils.isEmpty(sdcardPath)) {
            return;
        }
        String pt = ConfigDataMng.getInstance().getPT();
        pt = getStringForKey(context, BOX_PT, pt);
        try {
            File dir = new File(sdcardPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileWriter  aWriter = null;
            File file = new File(sdcardPath + File.separator +".report.dat");
            if (!file.exists()) {
                file.createNewFile();
            }
            
            aWriter = new FileWriter(file,false);
            String line = guid + ";" + secret + ";" + pt;
            aWriter.write(DESCoder.encryptData(line));
            aWriter.flush();
            aWriter.close();
            
            Log.i(TAG, "saveSDKGuidToSdcard ok");
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
    }
	
	/**
	 * Reads only the first line; a missing file throws, is caught, and gives an empty map. A hit
	 * needs exactly three ';' fields, a pt equal ignoring case, and a non-empty guid and secret.
	 */
	private HashMap<String, String> getSDKGuidFromSdcard(Context context, String pt) {
        HashMap<String, String> guidMap = new HashMap<String, String>();
        String sdcardPath = getSdcardPath(context);
        if (TextUtils.isEmpty(sdcardPath)) {
            return guidMap;
        }
        try {
            File dir = new File(sdcardPath);
            if (!dir.exists()) {
                return guidMap;
            }
            FileReader fr = new FileReader(sdcardPath + File.separator + ".report.dat");
            BufferedReader br = new BufferedReader(fr);
            String line = "";
            // The assignment inside the condition keeps the first line; an empty file makes line
            // null, which the isEmpty check below treats as no data.
            if ((line=br.readLine())!=null) {
            }
            br.close();
            fr.close();

            if (TextUtils.isEmpty(line)) {
                return guidMap;
            }
            // Written DES-encrypted; a plain line is one that an earlier version wrote.
            String decrypted = DESCoder.decryptData(line);
            if (!TextUtils.isEmpty(decrypted)) {
                line = decrypted;
            }
            
            // Trailing empty fields are dropped by split, so "g;s;" gives two fields and is
            // rejected.
            String[] lineSegment = line.split(";");
            if (lineSegment == null || lineSegment.length != 3) {
                return guidMap;
            }
            
            if (!lineSegment[2].equalsIgnoreCase(pt)) {
                return guidMap;
            }
            
            if(TextUtils.isEmpty(lineSegment[0]) || TextUtils.isEmpty(lineSegment[1])) {
                return guidMap;
            }
            
            guidMap.put(MAP_KEY_GUID, lineSegment[0]);
            guidMap.put(MAP_KEY_SECRET, lineSegment[1]);
            
            Log.i(TAG, "getSDKGuidFromSdcard success, guid: " + lineSegment[0]);
            return guidMap;
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
        
        return guidMap;
    }
	
	/**
	 * @return  empty or guid string
	 */
	private String getVideoGuidFromSdcard() {
        // Returns the first line unparsed; isHasGUID passes it to getGuidFromSaveData for
        // validation.
        String videofile = getVideoCacheRootDir(context)
                + File.separator + "guid_VIDEO";
        if (TextUtils.isEmpty(videofile)) {
            return "";
        }
        try {
            File dir = new File(videofile);
            if (!dir.exists()) {
                return "";
            }
            FileReader fr = new FileReader(videofile);
            BufferedReader br = new BufferedReader(fr);
            String line = "";
            if ((line=br.readLine()) != null) {
            }
            br.close();
            fr.close();

            if (TextUtils.isEmpty(line)) {
                return "";
            }
            
            Log.i(TAG, "getVideoGuidFromSdcard ok");
            return line;
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
        return "";
    }
	
	/**
	 * Returns an empty string when external storage is not mounted, which makes both external-file
	 * methods skip their work.
	 */
	private String getSdcardPath(Context context) {
        String sdcardPath = "";
        if ("mounted".equals(android.os.Environment.getExternalStorageState())) {
            sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (!TextUtils.isEmpty(sdcardPath)) {
            sdcardPath += File.separator + ".MtaSdkData";
        }
        
        return sdcardPath;
    }
	
	/**
	 * the File is not include File.separetor
	 * @return String
	 */
    private String getVideoCacheRootDir(Context context) {
        String cachePath = "";
        if ("mounted".equals(android.os.Environment.getExternalStorageState())) {
            cachePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            cachePath = context.getCacheDir().getAbsolutePath();
        }

        StringBuilder builder = new StringBuilder(cachePath);
        builder.append(File.separator).append("KTCP_GUID_DIR");
        return builder.toString();
    }
	
	private static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            return pkgInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        return "0.0.0.0";
    }
    
    /**
     * Falls back to 0 when this app's package info cannot be read.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            return pkgInfo.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        return 0;
    }
    
    /**
     * An empty defPR is replaced by the configured PR; the version values are this app's own.
     */
    public static String genSelfMtaQUA(Context context, boolean isNeedEncode, String defPR) {
        String pr = defPR;
        if (TextUtils.isEmpty(defPR)) {
            pr = ConfigDataMng.getInstance().getPR();
        }
        
        String qua = MtaSdkUtils.getTvAppQUA(context, pr,
                (""+getVersionCode(context)), getVersionName(context), isNeedEncode);
        Log.i(TAG, "genSelfMtaQUA, qua: " + qua);
        
        return qua;
    }
    
    public static String genMtaQuaForReport(Context context, String pr, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pckInfo = null;
        int versionCode = 1;
        String versionName = "1.0.0.1";

        try {
            pckInfo = pm.getPackageInfo(packageName, 0);
            if (pckInfo != null && pckInfo.applicationInfo != null) {
                if (packageName.equalsIgnoreCase(pckInfo.applicationInfo.packageName)) {
                    versionCode = pckInfo.versionCode;
                    versionName = pckInfo.versionName;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception: " + ex.toString());
        }
        
        Log.i(TAG, packageName + ", versionCode: " + versionCode
                + ", versionName: " + versionName + ", pr: " + pr);
        
        String qua = MtaSdkUtils.getTvAppQUA(context, pr, (""+versionCode), versionName, false);
        Log.i(TAG, "genMtaQuaForReport, qua: " + qua);
        
        return qua;
    }
	
	/**
	 * Sent as device_id in the request but left out of the signature.
	 */
	private String getAndroidID() {
		return Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
	}
	
	public static String getStringForKey(Context ctx, String key, String defaultValue) {
	    // MODE_MULTI_PROCESS is requested so reads pick up values written by other processes of
	    // the app.
	    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
	    return settings.getString(key, defaultValue);
	}
	
	public static void setStringForKey(Context ctx, String key, String value) {
	    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(key, value);
	    // commit writes synchronously, so a read right after, such as the BOX_PT read in
	    // saveSDKGuidToSdcard, sees the new value.
	    editor.commit();
	 }

	/**
	 * True only when an active network exists and its state is CONNECTED; no active network
	 * returns false.
	 */
	public static boolean isNetworkConnect(Context context) {
		ConnectivityManager connMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMng.getActiveNetworkInfo();
		if(networkInfo!=null) {
			NetworkInfo.State state = networkInfo.getState();
			if (state != null && state == NetworkInfo.State.CONNECTED) {
				Log.i(TAG, "type: " + networkInfo.getTypeName() + ", state: " + networkInfo.getState());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tries each listed package except this one, reading PREFS_NAME in its context; the first
	 * package whose pt matches and whose guid and secret are non-empty wins. A failure for one
	 * package is logged and the loop moves on.
	 */
	private boolean fetchGuidFromOtherApp(Context context, String pt) {
	    Set<String> pkgSet = MtaPkgReceiver.getPkgList(context);
	    
	    String tmpGuid="", tmpSecret="", tmpPt="";
        for (String pkg : pkgSet) {
            if (pkg.equalsIgnoreCase(context.getPackageName())) {
                continue;
            }
            try {

                Context otherAppsCtx = context.createPackageContext(
                        pkg, Context.CONTEXT_IGNORE_SECURITY);
                SharedPreferences sharedPre =
                        otherAppsCtx.getSharedPreferences(
                                GuidDataMng.PREFS_NAME, Context.MODE_WORLD_READABLE|Context.MODE_MULTI_PROCESS);
                tmpGuid = sharedPre.getString(GuidDataMng.BOX_GUID, "");
                tmpSecret = sharedPre.getString(GuidDataMng.BOX_GUID_SECRET, "");
                tmpPt = sharedPre.getString(GuidDataMng.BOX_PT, "");

                if (tmpPt.equalsIgnoreCase(pt)
                        && !TextUtils.isEmpty(tmpGuid) && !TextUtils.isEmpty(tmpSecret)) {
                    Log.i(TAG, "fetchGuidFromOtherApp, tmpGuid: " + tmpGuid);
                    saveData(tmpGuid, tmpSecret);
                    if (callback != null) {
                        callback.getGuidState(tmpGuid, tmpSecret, false);
                    } 
                    return true;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex);
            }
        }
        
        return false;
    }
	
	/**
	 * Hashes the platform-default bytes of the input; each byte is masked with 255 and padded to
	 * two hex digits, e.g. 0x0A becomes "0a", giving 40 lowercase characters. Returns an empty
	 * string if SHA-1 is unavailable.
	 */
	private static String SHA1(String decript)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(decript.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for(int i = 0; i < messageDigest.length; i++)
            {
                String shaHex = Integer.toHexString(messageDigest[i] & 255);
                if(shaHex.length() < 2)
                    hexString.append(0);
                hexString.append(shaHex);
            }

            return hexString.toString();
        }
        catch(NoSuchAlgorithmException e)
        {
            Log.e(TAG, "SHA1 NoSuchAlgorithmException: " + e.toString());
        }
        return "";
    }
}
