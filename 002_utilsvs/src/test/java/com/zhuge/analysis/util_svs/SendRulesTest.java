/*
 * Walks one store through the rules that keep events queued: no connected network, too few events
 * without a forced send, a non-200 answer, a refused batch and the daily limit. It then shows
 * batches of at most 100, debug batches, and the count restarting when the day changes. Each step
 * depends on the queue and count the previous step left, so the steps cannot be reordered freely.
 */
package com.zhuge.analysis.util_svs;

import static com.zhuge.analysis.util_svs.EventStoreTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zhuge.analysis.stat.ZhugeConfig;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.CollectorStub;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zhuge.analysis") // the store reads the device's clock
public class SendRulesTest {

    private static final String PREFS = "zhuge_example-appkey";

    @Test
    public void eventsStayQueuedUntilAnUploadIsAllowedAndAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
        ZhugeConfig config = ZhugeSDK.getInstance().getConfig();
        CollectorStub stub = Harness.start();
        String upload = config.getUploadUrl();
        EventStore store = ZhugeSDK.getInstance().getEventStore();
        // Four events, one fewer than getLocalMax() (5).
        for (int i = 0; i < 4; i++) {
            store.addEvent(event("e" + i, 1700000000000L + i));
        }
        String queued = store.getEventsString();

        // no connected network, then fewer than getLocalMax() events without a flush
        Harness.network(false);
        // Even a forced send leaves the events queued while the network is disconnected.
        store.send(true);
        Harness.drain();
        Harness.network(true);
        // Now connected, but 4 is below 5 and the send is not forced.
        store.send(false);
        Harness.drain();
        // A timeout of 0 only polls. The earlier drain calls already waited for the upload tasks.
        assertNull(stub.nextBatch(0));
        assertEquals(queued, store.getEventsString());

        // refused uploads: no 200, then a return_code that is not 0 (a batch without ak)
        config.setUploadUrl("http://127.0.0.1:" + stub.port() + "/ELSEWHERE/");
        store.send(true);
        Harness.drain();
        config.setUploadUrl(upload);
        // The private appkey is set to null through reflection, so the batch has no ak and the
        // stub answers return_code 1.
        Field appkey = ZhugeConfig.class.getDeclaredField("appkey");
        appkey.setAccessible(true);
        appkey.set(config, null);
        store.send(true);
        Harness.drain();
        appkey.set(config, "example-appkey");
        // The stub keeps only the batches it accepted, so null shows that neither upload was
        // accepted.
        assertNull(stub.nextBatch(0));
        assertEquals(queued, store.getEventsString());
        // Refused uploads add nothing to today's count.
        assertEquals(0, store.getTodayTotal());

        // more than 100 queued go out 100 at a time
        for (int i = 4; i < 101; i++) {
            store.addEvent(event("e" + i, 1700000000000L + i));
        }
        // Not forced, but 101 is at least getLocalMax().
        store.send(false);
        JSONObject batch = Harness.nextBatch(stub);
        assertEquals(100, batch.getJSONArray("data").length());
        assertFalse(batch.has("debug"));
        Harness.drain();
        // 101 - 100 leaves 1 event queued.
        assertEquals(1, store.eventsList(0).size());
        assertEquals(100, store.getTodayTotal());

        // debug mode marks the batch and leaves the stored day's count alone
        String total = prefs.getString("total", "");
        config.setDebug(true);
        store.send(true);
        assertEquals(1, Harness.nextBatch(stub).getInt("debug"));
        Harness.drain();
        config.setDebug(false);
        // The count in memory still rises to 101 while the stored value stays the same.
        assertEquals(101, store.getTodayTotal());
        assertEquals(total, prefs.getString("total", ""));

        // past the day's limit nothing is sent
        long day = System.currentTimeMillis() / 1000 / 86400;
        // 1000 + 1 = 1001, which is over the daily limit.
        prefs.edit().putString("total", day + "|" + (config.getUpload_per_day() + 1)).commit();
        // A new store reads that count from the file on creation.
        EventStore full = new EventStore(app, "example-appkey", PREFS);
        full.stopTimeService();
        full.addEvent(event("late", 1700000009000L));
        full.send(true);
        Harness.drain();
        assertNull(stub.nextBatch(0));
        assertEquals(1, full.eventsList(0).size());

        // the next day, with the process still running, its count starts again
        SystemClock.setCurrentTimeMillis((day + 1) * 86400000L);
        full.send(true);
        assertEquals("late", Harness.nextBatch(stub).getJSONArray("data").getJSONObject(0).getString("eid"));
        Harness.drain();
        // The count restarted and now holds only this one event.
        assertEquals(1, full.getTodayTotal());
        stub.stop();
    }
}
