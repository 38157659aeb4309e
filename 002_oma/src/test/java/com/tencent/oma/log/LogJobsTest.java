/*
 * Runs the log and flow writers end to end under Robolectric. Lines are filtered, written and
 * rolled into numbered files, then a reporter thread posts finished files to the Collector stub
 * and deletes them while the current file stays. Each test starts with a faked connected wifi
 * network and an unstarted Collector, which is stopped afterwards. Polling helpers wait for file
 * deletion and for received requests because the reporter works on its own thread.
 */
package com.tencent.oma.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.oma.log.util.Log;
import com.tencent.oma.log.util.LogFilter;
import com.tencent.oma.log.util.LogFormatter;
import com.tencent.oma.log.writer.RollingFileWriter;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.Collector;

/**
 * The flow and log jobs, against the report collector stub on this machine's port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {
    private Application app;
    private File dir;
    private Collector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getFilesDir(), "reports");
        // Both the active network and the wifi slot are set, so code that asks either way sees
        // connected wifi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Created but not started here. Each test starts it when it wants uploads to succeed, and
        // the log test relies on the stopped state for a failed report.
        collector = new Collector(80);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void awaitGone(File file) throws InterruptedException {
        // Polls at most 100 times with 100 ms sleeps, about 10 s, and returns quietly; the
        // assertFalse after it reports the timeout.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(100);
        }
    }

    private String received(String prefix) {
        // Returns the first recorded request starting with prefix, or none, so a contains check
        // fails with readable text instead of a null.
        return collector.received.stream().filter(r -> r.startsWith(prefix)).findFirst().orElse("none");
    }

    @Test
    public void flowRecordsRollAndFinishedFilesArePostedWhileTheCurrentIsHeldBack() throws Exception {
        collector.start();
        String pattern = dir + File.separator + "flog${n}";
        // With these writer arguments the test expects the first two records to fill a file that
        // rolls to flog1, and the refused record to start a new flog0.
        FlowWriter writer = new FlowWriter(app, "http://collector.example/flow/report", pattern, 90, 10);
        new FlowWriter(app, null, pattern).setModule("pushsdk"); // no reporter without a URL
        writer.logFlow("wifi", "pushsdk", 1, 0, 0L, "connected\tbox-001");
        writer.logFlow("wifi", "pushsdk", 257, 0, 0L, "success\tbox-001");
        writer.logFlow("wifi", "pushsdk", 1, -1, 0L, "refused\tbox-001");
        File finished = new File(dir, "flog1");
        File current = new File(dir, "flog0");
        // flog1 is the finished file and flog0 the current one, matching minIndex 0 in
        // RollingFileWriter.
        assertTrue(read(finished).contains("|wifi|pushsdk|257|0|0|success\tbox-001"));
        assertTrue(read(current).contains("|pushsdk|1|-1|0|refused"));

        // a reporter's first pass starts with its thread
        new FlowWriter(app, "http://collector.example/flow/report", pattern, 90, 10);
        // The reporter deletes a file after posting it, so its disappearance marks the post done.
        awaitGone(finished);
        assertFalse(finished.exists());
        assertTrue(current.exists());
        String report = received("collector.example/flow/report {\"detail\":[\"");
        // In the JSON body the record's tab is escaped, hence the backslash before t.
        assertTrue(report, report.contains("|pushsdk|257|0|0|success\\tbox-001"));
        // The refused record is still in flog0, which is held back and never posted.
        assertFalse(report, report.contains("refused"));
    }

    @Test
    public void logLinesPassTheLevelFilterIntoFilesThatLogReporterUploadsOnWifi() throws Exception {
        // These Log settings are static and apply to the calls that follow.
        Log.setLogDir(dir.getPath());
        Log.setLog2FileEnabled(true);
        Log.setLogFormatter(new LogFormatter.DefaultFormatter(app));
        Log.addLogFilter(new LogFilter.LevelFilter(Log.LEVEL.WARN));
        // With a 60-byte limit the test expects the warning and first error to fill log1, and the
        // last error to open log0.
        Log.setMaxRolledFileSize(60);
        Log.i("an info line is filtered out");
        Log.w("a warning is kept");
        Log.e("an error is kept too");
        Log.e("the current file");
        File finished = new File(dir, "log1");
        // The formatted line is expected to begin with the network type set in setUp.
        assertTrue(read(finished).startsWith("wifi|"));
        assertTrue(read(finished).contains("|W|||a warning is kept\n"));
        assertTrue(read(finished).contains("|E|||an error is kept too\n"));
        // The INFO line is dropped by the WARN LevelFilter before any file is touched.
        assertFalse(read(finished).contains("info"));
        assertTrue(read(new File(dir, "log0")).contains("|E|||the current file"));

        // no collector yet: the failed report keeps its file
        LogReporter reporter = new LogReporter(app, dir.getPath(), "http://logs.example/log/report");
        reporter.startThread();
        // 1.5 s lets the first pass fail against the stopped collector, and the failure must leave
        // log1 in place.
        Thread.sleep(1500);
        assertTrue(finished.exists());

        collector.start();
        // The thread is interrupted after the collector starts so its next pass is expected within
        // awaitGone's limit.
        reporter.interrupt();
        awaitGone(finished);
        assertFalse(finished.exists());
        assertTrue(received("logs.example/log/report").contains("|W|||a warning is kept"));
        reporter.stopThread();
    }

    @Test
    public void rollingKeepsAtMostMaxRolledFilesAndDropsTheOldest() throws Exception {
        // A limit of 1 byte makes every line roll; 3 files with minIndex 0 allow indexes 0 to 2.
        RollingFileWriter writer = new RollingFileWriter(dir + File.separator + "r${n}.txt", "utf-8", 1, 3, 0);
        for (String line : new String[]{"a", "b", "c", "d", "e"}) {
            writer.println(line);
        }
        // After a to e, r1 holds e and r2 holds d; f deletes d, moves e to r2 and itself to r1.
        writer.println("f");
        writer.flush();
        assertEquals("f\n", read(new File(dir, "r1.txt")));
        assertEquals("e\n", read(new File(dir, "r2.txt")));
        assertFalse(new File(dir, "r3.txt").exists());
        // r0 is absent because the last println rolled it away, and r3 is never used.
        assertFalse(new File(dir, "r0.txt").exists());
    }
}
