/*
 * Robolectric tests for the GUID store and the init parameters. The first follows one GUID through
 * every place it is kept. Setting the GUID, secret and PT writes encrypted copies to the sdcard
 * and to the system settings, and isHasGUID later restores the GUID from those copies, reporting
 * it through the callback as not new, but only while the current PT matches. The second expects a
 * fetch with no reachable server to call back with an empty GUID and secret. The third checks how
 * saved JSON and empty init arguments change ConfigDataMng.
 */
package com.lanvenex.mta.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The rules that the GUID and the init parameters rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidRulesTest {
    private Application app;
    /**
     * The callback may run on the fetch thread, so the list must accept adds there while the test
     * reads it here.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    private GuidDataMng guidDataMng;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // as on Android 7 and later, where world-readable preferences throw
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sets PR VIDEO, PT PT1 and channel 100, which reappear in the settings copy checked
        // below.
        ConfigDataMng.getInstance().setInitParam(app, "VIDEO", null, "b", "m", "PT1", "100", "CNTV", "k");
        guidDataMng = new GuidDataMng(app, (guid, secret, isNew) -> callbacks.add(guid + "/" + secret + "/" + isNew));
    }

    @Test
    public void savedGuidIsSharedThroughSdcardAndSettingsAndTakenBackOnlyForTheSamePt() throws Exception {
        GuidDataMng.setStringForKey(app, GuidDataMng.BOX_GUID, "g1");
        GuidDataMng.setStringForKey(app, GuidDataMng.BOX_GUID_SECRET, "s1");
        GuidDataMng.setStringForKey(app, GuidDataMng.BOX_PT, "PT1");
        assertTrue(guidDataMng.isHasGUID());
        File sdcard = new File(Environment.getExternalStorageDirectory(), ".MtaSdkData/.report.dat");
        String saved = new String(Files.readAllBytes(sdcard.toPath()), "UTF-8");
        // The sdcard copy holds ciphertext, not the plain "g1;s1;PT1" that it decrypts to.
        assertFalse(saved, saved.contains("s1"));
        assertEquals("g1;s1;PT1", DESCoder.decryptData(saved));
        String settings = Settings.System.getString(app.getContentResolver(), GuidDataMng.SETTINGS_GUID_KEY);
        assertFalse(settings.contains("g1"));
        // The settings copy is joined with "|" and also carries the PR and the channel, unlike the
        // ";"-joined sdcard copy.
        assertEquals("g1|s1|VIDEO|PT1|100", DESCoder.decryptData(settings));
        // Writing through setStringForKey never calls back; only a restore does.
        assertTrue(callbacks.isEmpty());

        GuidDataMng.setStringForKey(app, GuidDataMng.BOX_GUID, "");
        // With BOX_GUID cleared, the GUID is restored from a saved copy and announced with
        // isNewGuid false.
        assertTrue(guidDataMng.isHasGUID());
        assertEquals("g1/s1/false", callbacks.get(0));

        GuidDataMng.setStringForKey(app, GuidDataMng.BOX_GUID, "");
        Files.write(sdcard.toPath(), "g2;s2;PT1".getBytes("UTF-8")); // as an earlier version wrote it
        // The sdcard copy is read before the settings copy, which was last written with g1.
        assertTrue(guidDataMng.isHasGUID());
        assertEquals("g2/s2/false", callbacks.get(1));

        GuidDataMng.setStringForKey(app, GuidDataMng.BOX_GUID, "");
        sdcard.delete();
        // With the sdcard file gone, the settings copy answers with g2, so the restore above also
        // rewrote it.
        assertTrue(guidDataMng.isHasGUID());
        assertEquals("g2/s2/false", callbacks.get(2));

        GuidDataMng.setStringForKey(app, GuidDataMng.BOX_GUID, "");
        ConfigDataMng.getInstance().setInitParam(app, "", null, "b", "m", "PT2", "", "", "");
        // Under PT2, copies saved for PT1 are not taken, so there is no GUID and no new callback.
        assertFalse(guidDataMng.isHasGUID());
        assertEquals(3, callbacks.size());
        // Non-Base64 text and null both decrypt to "".
        assertEquals("", DESCoder.decryptData("not des"));
        assertEquals("", DESCoder.decryptData(null));
    }

    @Test
    public void failedRequestsEndInAnEmptyGuidAfterThreeTries() throws Exception {
        // No GUID server runs in this test, so the request cannot succeed.
        guidDataMng.startCheckGUID(true);
        // Waits up to about ten seconds (100 polls of 100 ms) for the callback.
        for (int i = 0; i < 100 && callbacks.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // "[//false]" means an empty GUID, an empty secret and isNewGuid false.
        assertEquals("[//false]", callbacks.toString());
    }

    @Test
    public void savedParamsWithPtKtKeepTheOthersAndEmptyInitArgumentsKeepTheCurrentValues() {
        ConfigDataMng config = ConfigDataMng.getInstance();
        // With PT "kt", only the PT is taken from the JSON; PR, channel and grant keep the setUp
        // values.
        config.initUserSaveParam("{\"init_pt\":\"kt\",\"init_pr\":\"TV\",\"init_chid\":\"9\",\"init_grant\":\"SNM\"}");
        assertTrue(config.getIsInitUser());
        assertEquals("kt", config.getPT());
        assertEquals("VIDEO", config.getPR());
        assertEquals("100", config.getChnnlId());
        assertEquals("CNTV", config.getGrant());

        // With any other PT, each field present in the JSON is taken, and the absent channel stays
        // at 100.
        config.initUserSaveParam("{\"init_pt\":\"PT3\",\"init_pr\":\"TV\",\"init_key\":\"k2\"}");
        assertEquals("PT3", config.getPT());
        assertEquals("TV", config.getPR());
        assertEquals("100", config.getChnnlId());
        assertEquals("k2", config.getAppKey());
        // Text that is not JSON changes nothing.
        config.initUserSaveParam("not json");
        assertEquals("PT3", config.getPT());

        // Empty or null arguments leave the current values, and the saved JSON still carries k2.
        config.setInitParam(app, "", null, null, null, "", null, "", null);
        assertEquals("PT3", config.getPT());
        assertEquals("TV", config.getPR());
        assertEquals("CNTV", config.getGrant());
        assertEquals("k2", config.getAppKey());
        assertTrue(GuidDataMng.getStringForKey(app, GuidDataMng.USER_INIT_PARAM, "").contains("\"init_key\":\"k2\""));
        // The grant also selects the player's host table.
        assertEquals(HostHideConfig.getHostConfig("CNTV"), TVK_SDKMgr.hostConfig);
        // Unlike the fields above, BD is replaced even by null. A null package list gives an empty
        // one.
        assertNull(config.getBD());
        assertTrue(config.getPkgList().isEmpty());
    }
}
