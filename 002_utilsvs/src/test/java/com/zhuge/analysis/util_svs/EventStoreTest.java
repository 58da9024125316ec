/*
 * Tests EventStore's queue: sorting by ts, removal of sent copies, reloading by a new store on the
 * same preferences file, the rule for restoring the daily count, and sendDataImmediately going
 * around the queue. The other util_svs tests share event() to build a custom event with an
 * optional ts.
 */
package com.zhuge.analysis.util_svs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CollectorStub;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    /**
     * The file name ZhugeSDK.init builds: "zhuge_" plus the example appkey.
     */
    private static final String PREFS = "zhuge_example-appkey";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);

    /**
     * A Long rather than a long, so passing null leaves ts out entirely. The next tests show such
     * events sort first.
     */
    static ZGJSONObject event(String id, Long ts) throws JSONException {
        ZGJSONObject event = new ZGJSONObject();
        event.put("et", "cus");
        event.put("eid", id);
        if (ts != null) {
            event.put("ts", ts);
        }
        return event;
    }

    private static List<String> ids(List<ZGJSONObject> events) {
        List<String> ids = new ArrayList<>();
        for (ZGJSONObject event : events) {
            // optString gives "" for an event without eid, such as an se event.
            ids.add(event.optString("eid"));
        }
        return ids;
    }

    @Test
    public void queueKeepsEventsInTsOrderAndRemovesSentCopies() throws Exception {
        EventStore store = ZhugeSDK.getInstance().getEventStore();
        // Added out of ts order to show that eventsList sorts rather than keeping insertion order.
        store.addEvent(event("b", 1700000002000L));
        store.addEvent(event("a", 1700000001000L));
        store.addEvent(event("c", 1700000003000L));
        // Appends text after "===" to the stored queue. The next assertion still sees exactly the
        // three good events, so the unparsable part is skipped.
        prefs.edit().putString("events", store.getEventsString() + "===not json").commit();

        List<ZGJSONObject> events = store.eventsList(0);
        assertEquals(Arrays.asList("a", "b", "c"), ids(events));

        // Fresh copies parsed from text, so removal has to match by ZGJSONObject's text equality
        // rather than by identity.
        store.removeEvents(Arrays.asList(new ZGJSONObject(events.get(0).toString()),
                new ZGJSONObject(events.get(2).toString())));
        // The remaining string is exactly one event's text, with nothing left of the removed
        // entries.
        assertEquals(event("b", 1700000002000L).toString(), store.getEventsString());

        // A second store on the same file reads the queue back. Stopping its timer keeps it from
        // uploading during the test.
        EventStore reopened = new EventStore(app, "example-appkey", PREFS);
        reopened.stopTimeService();
        assertEquals(Arrays.asList("b"), ids(reopened.eventsList(0)));
    }

    @Test
    public void eventsSortByTsAcrossDaysWithoutTsFirst() throws Exception {
        EventStore store = ZhugeSDK.getInstance().getEventStore();
        // 35 days apart: a difference that does not fit in an int
        store.addEvent(event("later", 1703000000000L));
        store.addEvent(event("earlier", 1700000000000L));
        store.addEvent(event("no-ts", null));
        // Events without ts come first, then the rest by ts even across a difference too large for
        // an int.
        assertEquals(Arrays.asList("no-ts", "earlier", "later"), ids(store.eventsList(0)));
    }

    @Test
    public void dailyCountRestoresOnlyToday() {
        // Today as a UTC day number, matching the "day|count" value the store reads.
        long today = System.currentTimeMillis() / 1000 / 86400;
        prefs.edit().putString("total", today + "|42").commit();
        EventStore store = new EventStore(app, "example-appkey", PREFS);
        store.stopTimeService();
        assertEquals(42, store.getTodayTotal());

        // Yesterday's count is dropped on load, so the total starts at 0.
        prefs.edit().putString("total", (today - 1) + "|42").commit();
        store = new EventStore(app, "example-appkey", PREFS);
        store.stopTimeService();
        assertEquals(0, store.getTodayTotal());
    }

    @Test
    public void sendDataImmediatelyDeliversOneEventAndLeavesTheQueue() throws Exception {
        CollectorStub stub = Harness.start();
        EventStore store = ZhugeSDK.getInstance().getEventStore();
        store.addEvent(event("queued", 1700000001000L));
        String queued = store.getEventsString();

        // Goes out at once as its own one-event batch, and the queued event stays in the store.
        store.sendDataImmediately(event("now", 1700000002000L));
        JSONArray data = Harness.nextBatch(stub).getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals("now", data.getJSONObject(0).getString("eid"));
        assertEquals(queued, store.getEventsString());
        stub.stop();
    }
}
