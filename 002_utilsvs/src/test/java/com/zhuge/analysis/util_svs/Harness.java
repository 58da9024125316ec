/*
 * Shared setup for the util_svs tests. start points the singleton config's upload URL at a new
 * CollectorStub on a free port. network and appInForeground replace what Robolectric's
 * ConnectivityManager and ActivityManager report. drain and nextBatch wait for the store's
 * background uploads. Tests call start before any send, because otherwise the config keeps its
 * default URL.
 */
package com.zhuge.analysis.util_svs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zhuge.analysis.stat.ZhugeSDK;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.CollectorStub;

/**
 * Test helper: the stand-in collector, the device's network and foreground app, and waiting for
 * the store's uploads.
 */
final class Harness {

    private Harness() {
    }

    static CollectorStub start() throws Exception {
        // Port 0 lets the operating system pick a free port, which port() then reads back.
        CollectorStub stub = new CollectorStub(0);
        // The path must be /APIPOOL/, the only path the stub serves. SendRulesTest uses another
        // path to get a refusal.
        ZhugeSDK.getInstance().getConfig().setUploadUrl("http://127.0.0.1:" + stub.port() + "/APIPOOL/");
        return stub;
    }

    /** The active Wi-Fi network, connected or not. */
    static void network(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both the detailed state and the connected flag follow the argument, so ConnectivityUtils
        // returns -100 when it is false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The app's process, in the foreground or cached in the background. */
    static void appInForeground(boolean foreground) {
        Application app = RuntimeEnvironment.getApplication();
        // The process name equals the package name, which is what ActivityServicesUtils returns
        // for the foreground process.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // A one-process list, so the app is either the foreground process or no process is.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Waits until the uploads already handed to the store's executor have run. */
    static void drain() throws Exception {
        // Read as a static field, hence get(null) below.
        Field executor = EventStore.class.getDeclaredField("executor_");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(60, TimeUnit.SECONDS);
    }

    static JSONObject nextBatch(CollectorStub stub) throws Exception {
        // Waits up to 60000 ms. A null after the wait fails the assertion with the message below.
        String batch = stub.nextBatch(60000);
        assertNotNull("no batch reached the collector", batch);
        return new JSONObject(batch);
    }
}
