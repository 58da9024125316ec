/*
 * Holds the SDK's settings and the bounds of the current session. load takes the appkey and
 * channel from ManifestUtils and the device id from ANDROID_ID. startSession opens a session, and
 * completeLastSession turns that session into an se event in the shared EventStore before opening
 * the next one. sessionEnd is package-private so that ZhugeSDK.updateSessionEnd can move it
 * forward. The upload limits and timeouts are constants returned by getters, while the upload URL
 * and the debug flag can be changed at run time.
 */
package com.zhuge.analysis.stat;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.zhuge.analysis.sys_svs.ManifestUtils;
import com.zhuge.analysis.util_svs.ZGJSONObject;

import org.json.JSONException;

public class ZhugeConfig {

    private static final String TAG = "ZhugeSDK";

    private String appkey;
    private String channel;
    private String did;
    private boolean debug = false;
    private String uploadUrl = "https://apipool.stats.example/APIPOOL/";

    // 会话开始和最后一次在前台的时间，毫秒
    private long sessionStart;
    /**
     * Written by ZhugeSDK.updateSessionEnd. Between updates it keeps the value that startSession
     * gave it.
     */
    long sessionEnd;

    /**
     * Reads the appkey and channel from the app's manifest, and the device id.
     */
    void load(Context context) {
        // When the manifest has no meta-data, ManifestUtilsTest shows that both entries are the
        // text "null", not a Java null. appkey and channel then hold that text.
        String[] devInfo = ManifestUtils.getDevInfo(context);
        appkey = devInfo[0];
        channel = devInfo[1];
        // Settings.Secure.getString gives null when ANDROID_ID is unset, so did can be null.
        // BatchUploadTest sets the id before init for this reason.
        did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    void startSession() {
        sessionStart = System.currentTimeMillis();
        // Starting with end equal to start means a session that is never updated reports dr 0.
        sessionEnd = sessionStart;
    }

    /**
     * Queues the session-end event of the current session in the SDK's store and starts the
     * next session. The int is not used.
     */
    public void completeLastSession(Context context, int flag) {
        try {
            ZGJSONObject event = new ZGJSONObject();
            event.put("et", "se");
            event.put("sid", sessionStart);
            event.put("ts", sessionEnd);
            // The duration is in seconds from millisecond bounds. For example, start 1000 and end
            // 15500 give 14.5.
            event.put("dr", (sessionEnd - sessionStart) / 1000.0);
            // Needs ZhugeSDK.init to have run first, because the store is created there and
            // getEventStore returns null before that.
            ZhugeSDK.getInstance().getEventStore().addEvent(event);
        } catch (JSONException e) {
            debug("会话结束事件出错" + e.getMessage());
        }
        // Runs even when building the event failed, so a new session always begins.
        startSession();
    }

    public String getAppkey() {
        return appkey;
    }

    public String getChannel() {
        return channel;
    }

    public String getDid() {
        return did;
    }

    /**
     * Seconds between two checks of the upload timer.
     */
    public int getPeriodTime() {
        return 10;
    }

    /**
     * Queued events needed before a timed upload.
     */
    public int getLocalMax() {
        return 5;
    }

    public int getUpload_per_day() {
        // SendRulesTest shows this is the daily upload limit: a stored count of 1001 for today
        // blocks sending.
        return 1000;
    }

    public int getConnectTimeout() {
        return 10000;
    }

    public int getReadTimeout() {
        return 10000;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void debug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
