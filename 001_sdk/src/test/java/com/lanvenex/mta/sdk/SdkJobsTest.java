/*
 * End-to-end tests of init, the service, GUID fetching and reporting inside Robolectric, against a
 * GUID server stub and a collector stub on fixed ports. init calls KtcpMtaSdk.init and idles the
 * main looper. runStartedService then plays the queued start intent the way Android would,
 * creating one MtaReportService and sending it each start. await polls a condition while letting
 * the main looper run. The collector's entries are matched by host prefix and by their data field,
 * so each test sends distinct data strings.
 */
package com.lanvenex.mta.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import stubs.Collector;
import stubs.GuidServer;

/**
 * The SDK jobs through KtcpMtaSdk and MtaReportService, against the GUID server stub
 * (HTTPS, port 443) and the statistics collector stub (port 80). The JDK's TLS, not Conscrypt,
 * so that the JVM trusts the stub's keystore (javax.net.ssl.trustStore).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SdkJobsTest {
    /**
     * The QUA expected after init("PT1"), in the KEY=value order of getTvAppQUA.
     */
    static final String QUA = "PR=VIDEO&PT=PT1&CHID=100&VN=1.0.0&VN_CODE=1&BD=board&MD=model";

    private Application app;
    private Collector collector;
    private GuidServer guidServer;
    private ServiceController<MtaReportService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test gets the collector; only the tests that need a successful fetch start the
        // GUID server.
        collector = new Collector(80);
        collector.start();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroying the service clears MtaReportService.getInstance, so the next test starts
            // with no running service.
            service.destroy();
        }
        collector.stop();
        if (guidServer != null) {
            guidServer.stop();
        }
    }

    static GuidServer startGuidServer() throws Exception {
        // The stub is given the JVM trust store file to serve TLS with.
        GuidServer server = new GuidServer(443, System.getProperty("javax.net.ssl.trustStore"), "YOUR_SIGN_MAGIC");
        server.start();
        return server;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the main-looper work due in the next 100 ms, then sleeps so the worker threads
            // and stubs can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private void init(String pt) {
        // Arguments in order: PR, the other packages, BD, MD, PT, channel, grant and app key.
        KtcpMtaSdk.init(app, "VIDEO", new ArrayList<>(Arrays.asList("com.other.app")), "board", "model",
                pt, "100", "CNTV", "key-1");
        // Idling lets any main-thread work that init posted run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the MtaReportService that the last start asked for, as Android would: one instance. */
    private void runStartedService() {
        // Takes the next queued start, which fails if nothing asked to start this service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MtaReportService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            // Created only once, as Android keeps one instance; later starts only call
            // onStartCommand.
            service = Robolectric.buildService(MtaReportService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private List<String> reports(String data) {
        List<String> found = new ArrayList<>();
        for (String report : collector.received) {
            // Collector entries begin with the host and path the report was posted to.
            if (report.startsWith("stat.vendor-c.example/mta/report") && report.contains("\"data\":\"" + data + "\"")) {
                found.add(report);
            }
        }
        return found;
    }

    @Test
    public void initStartsTheServiceThatFetchesTheGuidAndReportsTheInitEventOnce() throws Exception {
        guidServer = startGuidServer();
        init("PT1");
        // init sets the flag; the service clears it when it sends the event.
        assertTrue(ConstUtils.isInitReport);
        assertEquals("{\"init_pt\":\"PT1\",\"init_pr\":\"VIDEO\",\"init_chid\":\"100\",\"init_grant\":\"CNTV\",\"init_key\":\"key-1\"}",
                GuidDataMng.getStringForKey(app, GuidDataMng.USER_INIT_PARAM, ""));
        // The package list given to init is merged into BOX_PKG_LIST.
        assertTrue(MtaPkgReceiver.getPkgList(app).contains("com.other.app"));
        assertEquals(HostHideConfig.getHostConfig("CNTV"), TVK_SDKMgr.hostConfig);

        runStartedService();
        // Waits until the server has issued a GUID, then checks that it was bound to PT1 and saved
        // with that PT.
        await(() -> !guidServer.ptOfGuid.isEmpty());
        String guid = guidServer.ptOfGuid.keySet().iterator().next();
        assertEquals("PT1", guidServer.ptOfGuid.get(guid));
        await(() -> "PT1".equals(GuidDataMng.getStringForKey(app, GuidDataMng.BOX_PT, "")));
        assertEquals(guid, GuidDataMng.getStringForKey(app, GuidDataMng.BOX_GUID, ""));
        assertEquals(guid, KtcpMtaSdk.getBoxGuid(app));

        await(() -> reports(ConstUtils.EVENT_ID_SDK_INIT).size() == 1);
        assertFalse(ConstUtils.isInitReport);
        // While the service runs, mtaReport goes through it to the collector.
        KtcpMtaSdk.mtaReport(app, "after-start");
        await(() -> reports("after-start").size() == 1);
        // The later report does not repeat the init event.
        assertEquals(1, reports(ConstUtils.EVENT_ID_SDK_INIT).size());
    }

    @Test
    public void guidAndQuaComeFromTheServiceElseFromPreferences() throws Exception {
        init("PT1");
        // Drops the start that init queued, so no service exists yet.
        shadowOf(app).getNextStartedService();
        assertNull(MtaReportService.getInstance());
        // Without a service, the GUID comes from the saved preference, or "" when nothing is
        // saved.
        assertEquals("", KtcpMtaSdk.getBoxGuid(app));
        GuidDataMng.setStringForKey(app, GuidDataMng.BOX_GUID, "saved-guid");
        assertEquals("saved-guid", KtcpMtaSdk.getBoxGuid(app));
        // The QUA is built even without a service, using the PR passed in.
        assertEquals(QUA.replace("VIDEO", "TV"), KtcpMtaSdk.getBoxQua(app, "TV"));

        GuidDataMng.setStringForKey(app, GuidDataMng.BOX_PT, "PT1");
        // Made while no service runs: the call queues the start that runs next, but the data
        // itself is never sent, as the last check shows.
        KtcpMtaSdk.mtaReport(app, "no-service");
        runStartedService();
        assertEquals("saved-guid", KtcpMtaSdk.getBoxGuid(app));
        // The callback value overrides the saved preference.
        service.get().getGuidState("called-back", "secret", true);
        assertEquals("called-back", KtcpMtaSdk.getBoxGuid(app));
        // An empty PR falls back to VIDEO, the PR from init.
        assertEquals(QUA, KtcpMtaSdk.getBoxQua(app, ""));
        // Gives the worker time to post, if it were going to.
        Thread.sleep(500);
        assertTrue(reports("no-service").isEmpty());
    }

    @Test
    public void mtaLogFlagIsKeptWithoutAServiceAndLogsReportsInFullWhileOn() throws Exception {
        init("PT1");
        // The flag is kept in ConstUtils before any service exists, and onCreate copies it.
        KtcpMtaSdk.openMTALog(app, true);
        assertTrue(ConstUtils.isOpenMtaLog);
        runStartedService();
        KtcpMtaSdk.mtaReport(app, "logged");
        await(() -> reports("logged").size() == 1);

        KtcpMtaSdk.openMTALog(app, false);
        KtcpMtaSdk.mtaReport(app, "not-logged");
        await(() -> reports("not-logged").size() == 1);
        // Only the report sent while logging was on leaves its body, app key included, in the log.
        String logs = ShadowLog.getLogsForTag("MtaReportService").toString();
        assertTrue(logs, logs.contains("\"key\":\"key-1\""));
        assertTrue(logs, logs.contains("\"data\":\"logged\""));
        assertFalse(logs, logs.contains("not-logged"));
        // The posted body carries the same QUA that getBoxQua gives for an empty PR.
        assertTrue(reports("logged").get(0).contains("\"qua\":\"" + QUA + "\""));
    }

    @Test
    public void savedGuidOfAnotherPtIsBoundToTheNewPt() throws Exception {
        guidServer = startGuidServer();
        init("PT1");
        runStartedService();
        await(() -> "PT1".equals(GuidDataMng.getStringForKey(app, GuidDataMng.BOX_PT, "")));
        String guid = KtcpMtaSdk.getBoxGuid(app);
        Thread.sleep(500); // the fetch ends 200 ms after its answer

        // A second init with PT2 and a new start: the GUID saved for PT1 is rebound, not replaced.
        init("PT2");
        runStartedService();
        await(() -> "PT2".equals(guidServer.ptOfGuid.get(guid)));
        await(() -> "PT2".equals(GuidDataMng.getStringForKey(app, GuidDataMng.BOX_PT, "")));
        assertEquals(guid, KtcpMtaSdk.getBoxGuid(app));
        // The server still holds only one GUID.
        assertEquals(1, guidServer.ptOfGuid.size());
    }

    @Test
    public void grantChoosesTheHostTableAndTheHosts() {
        // Different grant names can share one table, as "cibntv" and "CIBN" do. Unknown and null
        // grants give "".
        assertEquals(HostHideConfig.getHostConfig("cibntv"), HostHideConfig.getHostConfig("CIBN"));
        assertTrue(HostHideConfig.getHostConfig("snm").contains("ckey_config"));
        assertFalse(HostHideConfig.getHostConfig("icntv").contains("ckey_config"));
        assertTrue(HostHideConfig.getHostConfig("cnr").contains("site-four.example"));
        assertEquals("", HostHideConfig.getHostConfig("other"));
        assertEquals("", HostHideConfig.getHostConfig(null));

        ConfigDataMng config = ConfigDataMng.getInstance();
        // Grant "cibntv" picks a host for every service the config serves.
        config.setInitParam(app, "", null, null, null, "", "", "cibntv", "");
        assertEquals("api.vendor-b.example", config.getHost());
        assertEquals("stat.vendor-b.example", config.getMTAHost());
        assertEquals("report.vendor-b.example", config.getMtaReporgLogHost());
        assertEquals("push.vendor-b.example", config.getPushHost());
        assertEquals("http://id.vendor-b.example:80/", config.getMidRequestUrl());
        assertEquals("http://crash.vendor-b.example/analytics/upload", config.getCrashReportUrl());
        config.setInitParam(app, "", null, null, null, "", "", "sarft", "");
        assertEquals("stat.vendor-e.example", config.getMTAHost());
        // An unknown grant falls back to the default hosts and an empty player table.
        config.setInitParam(app, "", null, null, null, "", "", "unknown", "");
        assertEquals("api.vendor-a.example", config.getHost());
        assertEquals("", TVK_SDKMgr.hostConfig);
    }
}
