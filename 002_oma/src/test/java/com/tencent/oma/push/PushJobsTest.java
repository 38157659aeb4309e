/*
 * Runs the push jobs under Robolectric against local stubs. PushManager queues a PushService
 * start, runStartedService plays it into one service instance, and that service's channel
 * registers with a PushServer, receives pushes and acks them. Pushed texts reach the app as
 * ACTION_PUSH_MSG_RECEIVE broadcasts gathered in pushed. await mixes main-looper idling with real
 * sleeps because channels run on their own threads. Every started service and stub is tracked in
 * the lists and shut down in tearDown.
 */
package com.tencent.oma.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;
import com.tencent.oma.push.connection.HttpPullService;
import com.tencent.oma.push.message.PushRequest;

import com.tencent.oma.push.notify.FileUtils;
import com.tencent.oma.push.notify.NotifyService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.PushServer;

/**
 * The push jobs, run through PushManager, PushService and NotifyService against the push
 * server stub.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PushJobsTest {
    private Application app;
    private NotifyService notify;
    /**
     * Kept so tearDown can stop each stub; a test removes any stub it stops itself.
     */
    private final List<PushServer> servers = new CopyOnWriteArrayList<>();
    /**
     * Holds at most one PushService at a time; runStartedService reuses it.
     */
    private final List<ServiceController<PushService>> services = new CopyOnWriteArrayList<>();
    /**
     * Message texts of ACTION_PUSH_MSG_RECEIVE broadcasts, in arrival order.
     */
    private final List<String> pushed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // alarmManger is a static field of PushManager, so its alarm is stopped before each test
        // and no earlier test's alarm is left running.
        PushManager.alarmManger.stopAlarm();
        // Wifi is the default; tests that need another network change it first.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushed.add(intent.getStringExtra(PushConstants.ACTION_PUSH_MSG_DATA));
            }
        }, new IntentFilter(PushConstants.ACTION_PUSH_MSG_RECEIVE));
        // A real NotifyService is created, and its binder is returned for any bind to
        // NotifyService, so PushService delivers through it to the app broadcast.
        notify = Robolectric.buildService(NotifyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NotifyService.class),
                new ComponentName(app, NotifyService.class), notify.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // Services are destroyed before the stubs stop, which ends their channels first.
        for (ServiceController<PushService> service : services) {
            service.destroy();
        }
        for (PushServer server : servers) {
            server.stop();
        }
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private PushServer server(int port) throws Exception {
        // Tests pass port 0 for a free port and read the real ports back through tcpPort and
        // httpPort; a given port reuses that address.
        PushServer server = new PushServer(port, 0);
        server.start();
        servers.add(server);
        return server;
    }

    /**
     * Points both the socket and the pull at localhost. A pull port of 0 is passed when the test
     * does not use HTTP pull.
     */
    static Bundle config(int port, int pullPort) {
        Bundle bundle = new Bundle();
        bundle.putString(PushConfig.HOST_KEY, "localhost");
        bundle.putInt(PushConfig.PORT_KEY, port);
        bundle.putString(PushConfig.PULL_HOST_KEY, "localhost");
        bundle.putInt(PushConfig.PULL_PORT_KEY, pullPort);
        bundle.putBoolean(PushConfig.DEBUG_KEY, true);
        bundle.putString(PushConfig.DEVID_KEY, "box-001");
        bundle.putString(PushConfig.BID_KEY, "7");
        return bundle;
    }

    /** Runs the PushService that the last start asked for, as Android would: one instance. */
    private Intent runStartedService() {
        // Skips other queued service starts until a PushService one. Such a start must be queued,
        // or this fails.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!PushService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        if (services.isEmpty()) {
            // The first start builds and creates the service and delivers start id 1.
            services.add(Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1));
        } else {
            // Later starts go to the same instance, as with a single running Android service; with
            // one tracked instance the start id is 2.
            services.get(0).withIntent(intent).startCommand(0, services.size() + 1);
        }
        return intent;
    }

    /**
     * Polls condition, each pass running 100 ms of main-looper time so posted and delayed work
     * comes due, then sleeping 50 ms of real time for channel threads. Fails with timed out once
     * millis have passed, so 10000 allows about 10 s.
     */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Takes a free port from the system and closes it again, so nothing listens there and a
     * connect is normally refused.
     */
    private static int closedPort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void pushOverSocketReachesTheAppAndIsAcked() throws Exception {
        PushServer server = server(0);
        // Only the socket is used: the bundle carries the stub's TCP port and a pull port of 0.
        PushManager.startPushService(app, config(server.tcpPort(), 0));
        runStartedService();
        await(() -> server.registered() == 1, 10000);

        server.push("hello box");
        await(() -> pushed.contains("hello box"), 10000);
        server.push("second");
        // The stub is expected to record one ack per push, 1 and 2 for these two.
        await(() -> server.acks.equals(java.util.Arrays.asList(1, 2)), 5000);

        // The flow log sits at .flog/flog0 under the app's files folder, and both records are
        // still in that current file.
        String flow = new String(Files.readAllBytes(new File(FileUtils.getRootPath(app), ".flog/flog0").toPath()));
        assertTrue(flow, flow.contains("|pushsdk|1|0|0|connected\tbox-001\n"));
        assertTrue(flow, flow.contains("|pushsdk|257|0|0|success\tbox-001\n"));
    }

    @Test
    public void mobileFallsBackToHttpPullWhenTheSocketFails() throws Exception {
        // On mobile the service is expected to fall back to HTTP pull once the socket to
        // closedPort fails.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        PushServer pull = server(0);
        // The message is queued before the service starts, so the first successful pull finds it.
        pull.push("pulled message");
        PushManager.startPushService(app, config(closedPort(), pull.httpPort()));
        runStartedService();
        // The longer 20 s wait leaves room for the failed socket attempt before the pull.
        await(() -> pushed.contains("pulled message"), 20000);

        // an error answer without a body is a failed pull, and the third failure closes the service
        HttpServer failing = HttpServer.create(new InetSocketAddress(0), 0);
        // A response length of -1 sends the headers with no body.
        failing.createContext("/", exchange -> exchange.sendResponseHeaders(503, -1));
        failing.start();
        CountDownLatch closed = new CountDownLatch(1);
        String url = "http://localhost:" + failing.getAddress().getPort() + "/push/conn";
        // The last argument is the close callback, so the latch counts down when the service
        // closes.
        new HttpPullService(url, 100, null, closed::countDown).startService();
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        failing.stop(0);
    }

    @Test
    public void messagesCachedWhileTheNotifyServiceIsAwayReachTheAppOnceEach() throws Exception {
        // The real NotifyService binder, to which the wrapper forwards calls.
        IBinder target = notify.onBind(null);
        AtomicInteger sends = new AtomicInteger();
        Binder restarting = new Binder() { // the second send finds the notify service gone
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // sends counts transactions; the second one fails as a binder whose process has
                // died would.
                if (sends.incrementAndGet() == 2) {
                    throw new DeadObjectException();
                }
                return target.transact(code, data, reply, flags);
            }
        };
        // Replaces the binding from setUp so PushService binds to the wrapper.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NotifyService.class),
                new ComponentName(app, NotifyService.class), restarting);
        // The service is only created, not started, so no channel opens; messages go straight to
        // onReceive.
        services.add(Robolectric.buildService(PushService.class).create());
        // Each PushRequest carries flag 0, a sequence number and the text.
        services.get(0).get().onReceive(Arrays.asList(new PushRequest((byte) 0, 1, "cached-1")));
        services.get(0).get().onReceive(Arrays.asList(new PushRequest((byte) 0, 2, "cached-2")));
        await(() -> pushed.containsAll(Arrays.asList("cached-1", "cached-2")), 5000);
        // Exactly two broadcasts: the message whose send failed arrives once, and the other is not
        // repeated.
        assertEquals(2, pushed.size());
    }

    @Test
    public void closedChannelIsRestartedAndNetworkChangesAreFollowed() throws Exception {
        // No network at first, so the service must wait instead of connecting.
        setNetwork(-1);
        PushServer first = server(0);
        int port = first.tcpPort();
        PushManager.startPushService(app, config(port, 0));
        runStartedService();
        Thread.sleep(500);
        // No registration after half a second shows nothing connected without a network.
        assertEquals(0, first.registered());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast, with wifi now active, is what makes the service connect.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> first.registered() == 1, 10000);

        first.stop();
        servers.remove(first);
        // A new stub on the same port lets the restarted channel register there; 15 s leaves room
        // for the restart delay.
        PushServer second = server(port);
        await(() -> second.registered() == 1, 15000);
    }

    @Test
    public void stoppingTheServiceEndsAChannelThatRetriesOrWaitsToRestart() throws Exception {
        PushManager.startPushService(app, config(closedPort(), 0));
        runStartedService();
        Thread.sleep(300); // the refused connect waits a second before it tries again
        // Destroyed during the refused connect's wait before retrying.
        services.remove(0).destroy();

        PushServer first = server(0);
        int port = first.tcpPort();
        PushManager.startPushService(app, config(port, 0));
        runStartedService();
        await(() -> first.registered() == 1, 10000);
        first.stop();
        servers.remove(first);
        Thread.sleep(500); // the closed channel is to restart 2 s later
        // Destroyed inside the 2 s before the closed channel would restart.
        services.remove(0).destroy();
        PushServer second = server(port);
        Thread.sleep(3000);
        // Three seconds cover the restart delay, so zero registrations shows the destroy cancelled
        // the restart.
        assertEquals(0, second.registered());
    }

    @Test
    public void bootCompletedStartsTheServiceWithTheStoredConfig() throws Exception {
        // set and store persist the config, which the boot path reads back from storage.
        PushConfig.set(config(4321, 0));
        PushConfig.store(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), boot.getComponent().getClassName());
        // The port in the extras comes from the stored config.
        assertEquals(4321, boot.getIntExtra(PushConfig.PORT_KEY, 0));
        assertEquals(BootstrapReceiver.NAME, boot.getStringExtra(PushManager.BOOTSTRAP_SOURCE_KEY));
    }

    @Test
    public void alarmRestartsTheServiceKeepingItsConfig() throws Exception {
        PushServer server = server(0);
        PushConfig.set(config(server.tcpPort(), 0)); // as the app's setters do
        // No bundle is passed, so the start uses the config already set.
        PushManager.startPushService(app);
        runStartedService();
        await(() -> server.registered() == 1, 10000);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every 5 minutes, 300000 ms.
        assertEquals(5 * 60 * 1000L, alarm.interval);
        // Firing the PendingIntent and idling delivers ALARM_ACTION to PushAlarmReceiver, which
        // queues a start.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = runStartedService();
        assertEquals(PushAlarmManger.NAME, restart.getStringExtra(PushManager.BOOTSTRAP_SOURCE_KEY));
        assertEquals(server.tcpPort(), restart.getIntExtra(PushConfig.PORT_KEY, 0));
        assertEquals(server.tcpPort(), PushConfig.getPort());
        Thread.sleep(500);
        // The alarm's start keeps the open channel: still one registration after 500 ms.
        assertEquals(1, server.registered());
    }

    @Test
    public void changedConfigIsStoredAndRebuildsTheChannelWhileTheSameKeepsIt() throws Exception {
        PushServer first = server(0);
        PushManager.startPushService(app, config(first.tcpPort(), 0));
        runStartedService();
        await(() -> first.registered() == 1, 10000);

        // The same config a second time must leave the channel as it is, so the count stays at 1.
        PushManager.startPushService(app, config(first.tcpPort(), 0));
        runStartedService();
        Thread.sleep(1000);
        assertEquals(1, first.registered());

        PushServer second = server(0);
        // A different port counts as a changed config and is expected to rebuild the channel.
        PushManager.startPushService(app, config(second.tcpPort(), 0));
        runStartedService();
        await(() -> second.registered() == 1, 10000);
        // The new port is stored in the push SharedPreferences.
        assertEquals(second.tcpPort(), app.getSharedPreferences("push", Context.MODE_PRIVATE)
                .getInt(PushConfig.PORT_KEY, 0));
        // The test expects the first stub's count to drop to 0 as the old channel goes.
        await(() -> first.registered() == 0, 5000);
    }
}
