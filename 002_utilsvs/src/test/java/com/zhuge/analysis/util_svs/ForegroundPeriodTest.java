/*
 * Checks the timed path. With a connected network and the app in the foreground, a queue filled to
 * getLocalMax() is uploaded by the timer with no explicit send. The timer's check also moves the
 * session's last-foreground time forward.
 */
package com.zhuge.analysis.util_svs;

import static com.zhuge.analysis.util_svs.EventStoreTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zhuge.analysis.stat.ZhugeConfig;
import com.zhuge.analysis.stat.ZhugeSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CollectorStub;

@RunWith(RobolectricTestRunner.class)
public class ForegroundPeriodTest {

    @Test
    public void eachForegroundPeriodRecordsTheSessionAndSendsAFullQueue() throws Exception {
        CollectorStub stub = Harness.start();
        Harness.network(true);
        Harness.appInForeground(true);
        ZhugeConfig config = ZhugeSDK.getInstance().getConfig();
        EventStore store = ZhugeSDK.getInstance().getEventStore();
        // Exactly getLocalMax() (5) events, which is the number a timed upload needs.
        for (int i = 0; i < config.getLocalMax(); i++) {
            store.addEvent(event("e" + i, 1700000000000L + i));
        }

        // Waits up to 60 s, long enough for a timer check, which runs every getPeriodTime() (10)
        // seconds.
        assertEquals(config.getLocalMax(), Harness.nextBatch(stub).getJSONArray("data").length());
        Harness.drain();
        // the session's last time is the period's, one period after the start
        config.completeLastSession(RuntimeEnvironment.getApplication(), 0);
        // Index 0 is safe only because the queue was drained, leaving the se event as its only
        // entry.
        ZGJSONObject end = store.eventsList(0).get(0);
        assertEquals("se", end.getString("et"));
        // A dr of 10 or more means sessionEnd was moved at least one period after startSession.
        assertTrue("dr " + end.getDouble("dr"), end.getDouble("dr") >= config.getPeriodTime());
        stub.stop();
    }
}
