/*
 * Follows one upload from start to end. The test re-initializes the SDK with a known device id,
 * queues three events and forces a send to the local CollectorStub. It then checks the batch
 * envelope, the emptied queue and the stored daily count, and finally that a second batch carries
 * lt.
 */
package com.zhuge.analysis.util_svs;

import static com.zhuge.analysis.util_svs.EventStoreTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.zhuge.analysis.stat.ZhugeSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CollectorStub;

@RunWith(RobolectricTestRunner.class)
public class BatchUploadTest {

    @Test
    public void queuedEventsReachTheCollector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device has an ANDROID_ID before the app starts
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Stops the timer of the store made at app start so it cannot upload the same queue
        // alongside this test. init then builds a new store.
        ZhugeSDK.getInstance().getEventStore().stopTimeService();
        ZhugeSDK.getInstance().init(app);
        CollectorStub stub = Harness.start();
        Harness.network(true);
        EventStore store = ZhugeSDK.getInstance().getEventStore();
        store.addEvent(event("open", 1700000001000L));
        store.addEvent(event("click", 1700000002000L));
        store.addEvent(event("close", 1700000003000L));

        // true forces the send even below getLocalMax() (5) events. SendRulesTest shows that
        // send(false) with 4 events sends nothing.
        store.send(true);
        JSONObject batch = Harness.nextBatch(stub);
        assertEquals("example-appkey", batch.getString("ak"));
        assertEquals("example-channel", batch.getString("cn"));
        assertEquals("device-1", batch.getString("did"));
        assertEquals("v1.5.1", batch.getString("sdkv"));
        assertEquals("and", batch.getString("sdk"));
        assertEquals("statis", batch.getString("type"));
        assertTrue(batch.getString("ts").matches("\\d{10}\\.\\d{3}"));
        // This store has made no request yet, so the first batch has no lt.
        assertFalse(batch.has("lt"));
        JSONArray data = batch.getJSONArray("data");
        assertEquals(3, data.length());
        assertEquals("open", data.getJSONObject(0).getString("eid"));

        // A batch reaching the stub does not mean its answer was handled. Waiting on the executor
        // lets the queue and count update first.
        Harness.drain();
        assertEquals("", store.getEventsString());
        assertEquals(3, store.getTodayTotal());
        // Day number in whole UTC days since the epoch. For example, 1700000000000 ms gives
        // 1700000000 / 86400 = 19675.
        long day = System.currentTimeMillis() / 1000 / 86400;
        // The count is stored as "day|count" in the appkey's own preferences file.
        assertEquals(day + "|3", app.getSharedPreferences("zhuge_example-appkey", 0).getString("total", ""));

        store.addEvent(event("again", 1700000004000L));
        store.send(true);
        assertTrue("the next batch carries the last request time", Harness.nextBatch(stub).has("lt"));
        stub.stop();
    }
}
