/*
 * Checks under Robolectric that the example Application's onCreate started the SDK: the manifest
 * values are loaded and the store's upload timer is scheduled. Robolectric creates
 * ExampleApplication before the test runs, so the test makes no init call of its own.
 */
package com.zhuge.analysis.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zhuge.analysis.util_svs.EventStore;
import com.zhuge.example.ExampleApplication;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZhugeSDKTest {

    @Test
    public void exampleAppStartsTheSdk() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ExampleApplication);
        ZhugeConfig config = ZhugeSDK.getInstance().getConfig();
        assertEquals("example-appkey", config.getAppkey());
        assertEquals("example-channel", config.getChannel());

        EventStore store = ZhugeSDK.getInstance().getEventStore();
        assertNotNull(store);
        // A shut-down timer service would mean no timed uploads at all.
        assertFalse(store.timerService_.isShutdown());
        // timerFuture is private, so it is read through reflection.
        Field timer = EventStore.class.getDeclaredField("timerFuture");
        timer.setAccessible(true);
        long delay = ((ScheduledFuture<?>) timer.get(store)).getDelay(TimeUnit.SECONDS);
        // getDelay in SECONDS truncates, so a check due in 9.6 s reads as 9. A delay of 0 or less
        // would mean the first check was already due.
        assertTrue("first upload check within one period: " + delay, delay > 0 && delay <= config.getPeriodTime());
    }
}
