/*
 * Process-wide singleton that owns the one ZhugeConfig and creates the EventStore. init must run
 * before getEventStore, which returns null until then. Calling init again replaces the store,
 * which is why BatchUploadTest stops the old store's timer first.
 */
package com.zhuge.analysis.stat;

import android.content.Context;

import com.zhuge.analysis.util_svs.EventStore;

public class ZhugeSDK {

    private static final ZhugeSDK instance = new ZhugeSDK();

    private final ZhugeConfig config = new ZhugeConfig();
    private EventStore eventStore;

    private ZhugeSDK() {
    }

    public static ZhugeSDK getInstance() {
        return instance;
    }

    /**
     * Starts the SDK from the app's Application.onCreate: reads the manifest, starts a session
     * and creates the event store, whose timer uploads the queued events.
     */
    public void init(Context context) {
        // Must come before the store is built, because the store's preferences file name uses the
        // appkey.
        config.load(context);
        config.startSession();
        // A preferences file of the appkey's own: earlier versions kept their queue and daily
        // count, in another format, under the appkey itself.
        eventStore = new EventStore(context, config.getAppkey(), "zhuge_" + config.getAppkey());
    }

    public ZhugeConfig getConfig() {
        return config;
    }

    /**
     * The store the app adds its events to.
     */
    public EventStore getEventStore() {
        return eventStore;
    }

    /**
     * Records now as the last time the app was seen in the foreground.
     */
    public void updateSessionEnd() {
        // completeLastSession later uses this value as the se event's ts.
        config.sessionEnd = System.currentTimeMillis();
    }
}
