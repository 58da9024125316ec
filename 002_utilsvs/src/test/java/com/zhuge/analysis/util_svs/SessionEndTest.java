/*
 * Checks the background path end to end. After one timer period in the foreground and one in the
 * background, the store queues a session-end event, uploads it with the two queued events, and
 * shuts its timer down.
 */
package com.zhuge.analysis.util_svs;

import static com.zhuge.analysis.util_svs.EventStoreTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zhuge.analysis.stat.ZhugeSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CollectorStub;

@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

    @Test
    public void backgroundAppEndsTheSessionAndStopsTheTimer() throws Exception {
        CollectorStub stub = Harness.start();
        Harness.network(true);
        Harness.appInForeground(true);
        EventStore store = ZhugeSDK.getInstance().getEventStore();
        store.addEvent(event("open", 1700000001000L));
        store.addEvent(event("close", 1700000002000L));

        // the first period (10 s) sees the app in the foreground, the second in the background
        Thread.sleep(14000);
        // An upper bound for the last-foreground time the store recorded.
        long leftForeground = System.currentTimeMillis();
        Harness.appInForeground(false);

        JSONArray data = Harness.nextBatch(stub).getJSONArray("data");
        // The two queued events plus the se event make 3.
        assertEquals(3, data.length());
        JSONObject end = null;
        for (int i = 0; i < data.length(); i++) {
            if ("se".equals(data.getJSONObject(i).optString("et"))) {
                end = data.getJSONObject(i);
            }
        }
        assertNotNull("no session-end event", end);
        long sid = end.getLong("sid");
        long ts = end.getLong("ts");
        // ts above sid shows that the first check moved sessionEnd, and ts below the switch shows
        // it was not moved afterwards.
        assertTrue("last foreground time " + ts, ts > sid && ts < leftForeground);
        // For example, sid 1000 and ts 11000 give 10.0. The tolerance covers floating rounding of
        // the division.
        assertEquals((ts - sid) / 1000.0, end.getDouble("dr"), 0.0005);

        // Polls up to 5 s (50 × 100 ms), because the shutdown comes after the upload.
        for (int i = 0; i < 50 && !store.timerService_.isShutdown(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the timer stops", store.timerService_.isShutdown());
        stub.stop();
    }
}
