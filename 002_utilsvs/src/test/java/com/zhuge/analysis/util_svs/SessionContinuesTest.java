/*
 * Checks that a store which sees the app in the background, and then in the foreground again
 * before its recheck, keeps the session. No se event is queued and the timer keeps running. The
 * test waits on the store's debug log lines under the ZhugeSDK tag, which is why debug is turned
 * on first.
 */
package com.zhuge.analysis.util_svs;

import static com.zhuge.analysis.util_svs.EventStoreTest.event;
import static org.junit.Assert.assertFalse;

import com.zhuge.analysis.stat.ZhugeSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SessionContinuesTest {

    private static void awaitLog(String msg) throws InterruptedException {
        // 450 tries of 100 ms each, about 45 s of polling.
        for (int i = 0; i < 450; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZhugeSDK")) {
                if (msg.equals(item.msg)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("never logged: " + msg);
    }

    @Test
    public void appBackBeforeTheRecheckKeepsTheSession() throws Exception {
        ZhugeSDK.getInstance().getConfig().setDebug(true);
        Harness.appInForeground(false);
        EventStore store = ZhugeSDK.getInstance().getEventStore();
        store.addEvent(event("open", 1700000001000L));

        // This message appears once the store has seen the app in the background.
        awaitLog("会话暂停");
        Harness.appInForeground(true);
        awaitLog("会话继续");
        // A session-end event would show up in the stored queue text as "et":"se".
        assertFalse(store.getEventsString().contains("\"et\":\"se\""));
        assertFalse(store.timerService_.isShutdown());
    }
}
