package com.lanvenex.example;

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
import android.os.Bundle;
import android.os.Looper;

import com.lanvenex.mta.sdk.KtcpMtaSdk;
import com.lanvenex.mta.sdk.MtaReportService;
import com.tencent.oma.push.PushConfig;
import com.tencent.oma.push.PushConstants;
import com.tencent.oma.push.PushManager;
import com.tencent.oma.push.PushService;
import com.tencent.oma.push.notify.NotifyService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A TV app that uses both SDKs. Robolectric stands in for Android: this class does Android's part
 * (running the services that were started, binding them, firing the alarm) and the app's part.
 * The JDK's TLS, not Conscrypt, so that the JVM trusts the GUID stub's keystore.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleApp {
    private static final String USAGE = "arguments: pt channel grant pkgList report pushHost pushPort bid deviceId"
            + " pullHost pullPort messages seconds";

    public static void main(String[] args) {
        if (args.length != 13) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // the test below runs in Robolectric's class loader: the arguments go through a property
        System.setProperty("example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    private static Intent nextStarted(Application app, Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        KtcpMtaSdk.init(app, "VIDEO", new ArrayList<>(Arrays.asList(args[3].split(","))), "example-board",
                "example-model", args[0], args[1], args[2], "example-key");
        ServiceController<MtaReportService> mta = Robolectric.buildService(MtaReportService.class,
                nextStarted(app, MtaReportService.class)).create().startCommand(0, 1);
        for (int i = 0; i < 150 && KtcpMtaSdk.getBoxGuid(app).isEmpty(); i++) {
            idle(100);
        }
        System.out.println("GUID: " + KtcpMtaSdk.getBoxGuid(app));
        System.out.println("QUA: " + KtcpMtaSdk.getBoxQua(app, ""));
        KtcpMtaSdk.mtaReport(app, args[4]);

        final AtomicInteger received = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.incrementAndGet();
                System.out.println("push_data: " + intent.getStringExtra(PushConstants.ACTION_PUSH_MSG_DATA));
            }
        }, new IntentFilter(PushConstants.ACTION_PUSH_MSG_RECEIVE));
        ServiceController<NotifyService> notify = Robolectric.buildService(NotifyService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NotifyService.class),
                new ComponentName(app, NotifyService.class), notify.get().onBind(null));

        Bundle config = new Bundle();
        config.putString(PushConfig.HOST_KEY, args[5]);
        config.putInt(PushConfig.PORT_KEY, Integer.parseInt(args[6]));
        config.putString(PushConfig.BID_KEY, args[7]);
        config.putString(PushConfig.DEVID_KEY, args[8]);
        config.putString(PushConfig.PULL_HOST_KEY, args[9]);
        config.putInt(PushConfig.PULL_PORT_KEY, Integer.parseInt(args[10]));
        PushManager.startPushService(app, config);
        ServiceController<PushService> push = Robolectric.buildService(PushService.class,
                nextStarted(app, PushService.class)).create().startCommand(0, 1);

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        idle(100);
        push.withIntent(nextStarted(app, PushService.class)).startCommand(0, 2);
        System.out.println("push service started: " + PushConfig.getHost() + ":" + PushConfig.getPort()
                + ", waiting for " + args[11] + " message(s)");

        long end = System.currentTimeMillis() + Long.parseLong(args[12]) * 1000;
        while (received.get() < Integer.parseInt(args[11]) && System.currentTimeMillis() < end) {
            idle(100);
        }
        System.out.println("received " + received.get() + " message(s)");
        push.destroy();
        notify.destroy();
        mta.destroy();
    }
}
