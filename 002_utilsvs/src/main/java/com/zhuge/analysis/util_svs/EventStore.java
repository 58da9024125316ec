/*
 * Buffers analytics events in SharedPreferences as one "==="-joined string of JSON texts and
 * uploads them in batches over HTTP. A scheduled task runs every configured period: while the app
 * is in the foreground it refreshes the session end and calls send(false); once the app stays out
 * of the foreground across a 20-second recheck, it completes the session, calls send(true) and
 * stops its own scheduler. send runs on a single shared thread, takes at most the first 100 stored
 * events, checks the network and a daily upload cap, then builds a JSON envelope, deflates it,
 * Base64-encodes it and posts it as a form. On a 200 response with return_code 0 it removes the
 * sent events and stores the day's upload count, which the constructor reads back.
 */
package com.zhuge.analysis.util_svs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zhuge.analysis.stat.ZhugeConfig;
import com.zhuge.analysis.stat.ZhugeSDK;
import com.zhuge.analysis.sys_svs.ActivityServicesUtils;
import com.zhuge.analysis.sys_svs.ConnectivityUtils;
import com.zhuge.analysis.sys_svs.TimeUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {

    private static final String EVENT_KEY = "events";
    /**
     * Value is "day|count", where day is epoch milliseconds / 1000 / 86400.
     */
    private static final String TOTALDAY_KEY = "total";
    private static final String DELIMITER = "===";
    /**
     * Holds the duration in milliseconds of the last upload request; sendData sends it as "lt".
     */
    private static final String REQUEST_TIME = "rTime";

    /**
     * Static, so every EventStore instance queues uploads on the same single thread, one batch at
     * a time.
     */
    private static ExecutorService executor_;
    /**
     * Cached pool used only by sendDataImmediately, so those posts can run alongside queued
     * uploads.
     */
    private static ExecutorService debugExecutor;
    public ScheduledExecutorService timerService_;
    /**
     * Kept so stopTimeService can cancel the periodic task.
     */
    private ScheduledFuture timerFuture;
    /**
     * Both helpers are static and created on first need, then shared by all instances.
     */
    private static ActivityServicesUtils activityServicesUtils;
    private static ConnectivityUtils connectivityUtils;
    private SharedPreferences getZhugeSettings(){
        return zhugeSettings;
    }
    private SharedPreferences zhugeSettings;

    private synchronized void ensureExecutor() {
        if (executor_ == null) {
            executor_ = Executors.newSingleThreadExecutor();
        }
    }

    private synchronized void ensureDebugExecutor() {
        if (debugExecutor == null) {
            debugExecutor = Executors.newCachedThreadPool();
        }
    }

    // total 表示今天上传的记录数，保存在内存中
    private int todayTotal = 0;
    // the day that todayTotal counts, epoch seconds / 86400 as stored in TOTALDAY_KEY
    private long totalDay = System.currentTimeMillis() / 1000 / 86400;

    public int getTodayTotal() {
        return todayTotal;
    }

    /**
     * Selectors for events(): every stored event, or at most the first 100 for one upload.
     */
    private static final int ALLEVENTS = 0;
    private static final int SPLITEVENTS = 1;

    /**
     * The periodic upload task is scheduled before the stored daily count is read, so the count is
     * loaded right after the timer starts.
     */
    public EventStore(final Context context, final String pf, String spName) {
        if (null == connectivityUtils) {
            connectivityUtils = new ConnectivityUtils(context);
        }

        zhugeSettings = context.getSharedPreferences(spName, Context.MODE_PRIVATE);

        startUploadService(context);

        // 读取今日上传总数
        String todayInfo = getZhugeSettings().getString(TOTALDAY_KEY, "");
        if ("".equals(todayInfo)) {
            todayTotal = 0;
        } else {
            // split takes a regex, so the pipe is escaped; "19000|37" yields ["19000", "37"].
            String[] dayAndCount = todayInfo.split("\\|");
            // 获取的天和储存的天是否一致
            if (System.currentTimeMillis() / 1000 / 86400 - Integer.parseInt(dayAndCount[0]) > 0) {
                todayTotal = 0;
            } else {
                todayTotal = Integer.parseInt(dayAndCount[1]);
            }
        }
    }

    /**
     * 退出线程池
     */
    public boolean stopTimeService(){
        // cancel(false) lets a run in progress finish; if timerFuture is null the exception is
        // caught and only logged, and the method returns false in every case.
        try {
            timerFuture.cancel(false);
            timerService_.shutdown();
        } catch (Exception e){
            ZhugeSDK.getInstance().getConfig().debug("线程池关闭失败");
        }
        return false;
    }

    /**
     * 更新今日上传总数
     */
    private synchronized void updateEventCount() {
        // commit writes synchronously, so the count is persisted before the upload thread goes on
        // to remove events.
        getZhugeSettings()
                .edit()
                .putString(TOTALDAY_KEY, System.currentTimeMillis() / 1000 / 86400 + "|"
                        + todayTotal).commit();
    }

    private synchronized void saveRequestTime(long time) {
        getZhugeSettings().edit().putLong(REQUEST_TIME, time).apply();
    }

    /**
     * Rewrites the whole stored string on each call: parse all, sort by ts, append, join, store.
     * Entries that fail to parse are dropped from the rewritten string, and a null join leaves the
     * stored data untouched.
     */
    public synchronized void addEvent(ZGJSONObject event) {
        List<ZGJSONObject> events = eventsList(ALLEVENTS);
        events.add(event);
        String joined = joinEvents(events, DELIMITER);
        if (joined != null) {
            getZhugeSettings().edit().putString(EVENT_KEY, joined).commit();
        }
    }

    private String[] events(int state) {
        String joinedEventsStr = getZhugeSettings().getString(EVENT_KEY, "");
        // An empty string is mapped to an empty array, since splitting "" yields one empty element
        // that would then fail JSON parsing.
        String[] allEvents = joinedEventsStr.length() == 0 ? new String[0] : joinedEventsStr
                .split(DELIMITER);
        switch (state) {
            case ALLEVENTS:
                return allEvents;
            // 发送的时候最多取100条
            case SPLITEVENTS:
                // Takes the first 100 in stored order, not the 100 lowest ts values; with 100 or
                // fewer the switch falls through to return every event.
                if (allEvents.length > 100) {
                    String[] events = new String[100];
                    System.arraycopy(allEvents, 0, events, 0, 100);
                    return events;
                }
        }
        return allEvents;
    }

    /**
     * Rewrites storage only when removeAll actually changed the list, so it depends on how the
     * parsed events compare equal to the ones passed in.
     */
    public synchronized void removeEvents(Collection<ZGJSONObject> eventsToRemove) {
        if (eventsToRemove != null && eventsToRemove.size() > 0) {
            List<ZGJSONObject> events = eventsList(ALLEVENTS);
            if(null == events){
                return;
            }
            if (events.removeAll(eventsToRemove)) {
                String joined = joinEvents(events, DELIMITER);
                if (joined == null) {
                    return;
                }
                getZhugeSettings().edit()
                        .putString(EVENT_KEY, joined).commit();
                ZhugeSDK.getInstance().getConfig().debug("本地数据删除成功");
            }
        }
    }

    /**
     * Unparseable entries are skipped without notice; the result is sorted by ts, with a missing
     * ts counted as -1 so such events sort first.
     */
    public List<ZGJSONObject> eventsList(int state) {
        String[] array = events(state);
        List<ZGJSONObject> events = new ArrayList<>(array.length);
        for (String s : array) {
            try {
                ZGJSONObject event = new ZGJSONObject(s);
                events.add(event);
            } catch (JSONException ignored) {
            }
        }
        // 按 ts 升序排列
        Collections.sort(events, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject e1, JSONObject e2) {
                long delta = e1.optLong("ts", -1) - e2.optLong("ts", -1);
                // signum keeps the result in int range where casting a large long difference could
                // overflow.
                return Long.signum(delta);
            }
        });
        return events;
    }

    static String joinEvents(Collection<JSONObject> collection, String delimiter) {
        List<String> strings = new ArrayList<>();
        for (JSONObject e : collection) {
            strings.add(e.toString());
        }
        return join(strings, delimiter);
    }

    /**
     * Needed as well as the Collection<JSONObject> form, because a List<ZGJSONObject> does not
     * match that parameter type under Java generics.
     */
    static String joinEvents(List<ZGJSONObject> collection, String delimiter) {
        List<String> strings = new ArrayList<>();
        for (JSONObject e : collection) {
            strings.add(e.toString());
        }
        return join(strings, delimiter);
    }

    /**
     * Puts the delimiter only between items: ["a", "b"] gives "a===b", and an empty collection
     * gives "". Returns null if building the string runs out of memory, and callers then skip
     * writing.
     */
    static String join(Collection<String> collection, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (String s : collection) {
            builder.append(s);
            if (++i < collection.size()) {
                builder.append(delimiter);
            }
        }
        try {
            return builder.toString();
        } catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes only the event buffer; the daily count and request time stay.
     */
    synchronized void clear() {
        SharedPreferences.Editor prefsEditor = getZhugeSettings().edit();
        prefsEditor.remove(EVENT_KEY);
        prefsEditor.commit();
    }

    public String getEventsString() {
        return getZhugeSettings().getString(EVENT_KEY, "");
    }


    /**
     * 按配置的周期定时上传数据
     */
    public synchronized void startUploadService(final Context context) {
        if (timerService_ == null) {
            this.timerService_ = Executors.newSingleThreadScheduledExecutor();
        }

        timerFuture = timerService_.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                if (null == activityServicesUtils) {
                    activityServicesUtils = new ActivityServicesUtils(context);
                }

                // 获取当前前台的应用程序的包名
                String presentPackage = activityServicesUtils.getForegroundPackage();
                // A substring test, so any foreground package name that contains this app's name
                // counts as foreground.
                if (!presentPackage.contains(context.getPackageName())) {
                    try {
                        ZhugeSDK.getInstance().getConfig().debug("会话暂停");
                        // Blocks the scheduler thread for 20 seconds, so a brief switch away from
                        // the app does not end the session.
                        Thread.sleep(20000);
                        //再次验证App是否存在后台
                        presentPackage = activityServicesUtils.getForegroundPackage();
                        if (!presentPackage.contains(context.getPackageName())) {
                            //一次生命周期的完结
                            ZhugeSDK.getInstance().getConfig().completeLastSession(context,0);
                            // send only queues work on the upload executor, so shutting down this
                            // scheduler does not stop the flush.
                            send(true);
                            ZhugeSDK.getInstance().getConfig().debug("会话结束");
                            //需要关闭线程池
                            timerService_.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    stopTimeService();
                                }
                            },1, TimeUnit.SECONDS);
                        } else {
                            ZhugeSDK.getInstance().getConfig().debug("会话继续");
                            ZhugeSDK.getInstance().updateSessionEnd();
                            send(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    ZhugeSDK.getInstance().updateSessionEnd();
                    send(false);
                }
            }
        }, ZhugeSDK.getInstance().getConfig().getPeriodTime(), ZhugeSDK.getInstance().getConfig().getPeriodTime(), TimeUnit.SECONDS);
    }

    /**
     * 在后台线程中判断网络状态并发送本地数据，每次最多发送前100条
     * @param flush true:不判断本地数据条数，立即发送 false:本地数据条数达到上限时才发送
     */

    public void send(final boolean flush) {
        try {
            // 建立线程池
            ensureExecutor();
            executor_.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When the network type reads -100, nothing is sent and every event stays
                        // stored for a later run.
                        if (connectivityUtils.getNetworkType() == -100) {
                            ZhugeSDK.getInstance().getConfig().debug("网络状态不佳|" + connectivityUtils.getNetworkType());
                        } else {
                            List<ZGJSONObject> eventList = eventsList(SPLITEVENTS);
                            if (eventList.size() <= 0)
                                return;
                            long day = System.currentTimeMillis() / 1000 / 86400;
                            // A new day resets only the in-memory count; the stored "day|count" is
                            // rewritten after the next successful upload.
                            if (day > totalDay) {
                                totalDay = day;
                                todayTotal = 0;
                            }
                            // Strict comparison: with a limit of 1000 and todayTotal at 1000, one
                            // more batch of up to 100 is still sent, giving 1100, and later
                            // batches that day are held back.
                            if (todayTotal > ZhugeSDK.getInstance().getConfig().getUpload_per_day()) {// 超过了每天上传的数据限制
                                ZhugeSDK.getInstance().getConfig()
                                        .debug("数据超过每日上传的限制：" + todayTotal);
                            } else if (flush
                                    || eventList.size() >= ZhugeSDK.getInstance().getConfig().getLocalMax()) {
                                // If sendData returns null, requestAPI fails inside its own try
                                // and returns false, so events stay stored.
                                JSONObject jsonObject = sendData(eventList);
                                boolean send_status = requestAPI(jsonObject);

                                if (send_status) {
                                    ZhugeSDK.getInstance().getConfig().debug("上传数据成功");
                                    todayTotal += eventList.size();
                                    //如果为deBug模式，则不更新数据库中的上传数量
                                    if (!ZhugeSDK.getInstance().getConfig().isDebug()) {
                                        updateEventCount();
                                    }
                                    // Removal happens only after a confirmed upload; a failed post
                                    // keeps the batch for the next attempt.
                                    removeEvents(eventList);
                                }
                            }
                        }
                    } catch (Exception e){
                        ZhugeSDK.getInstance().getConfig().debug("发送数据线程出错");
                    }
                }
            });
        } catch (Exception e){
            ZhugeSDK.getInstance().getConfig().debug("上传过程出错");
        }
    }

    /**
     * Builds the envelope around the batch: app key, device id, channel, the last request duration
     * as "lt" when one was stored, "debug" when in debug mode, and a "cuid" read from the same
     * preferences when present. Returns null on any exception.
     */
    private synchronized JSONObject sendData(List<ZGJSONObject> events) {
        try {
            JSONObject postData = new JSONObject();
            ZhugeConfig config = ZhugeSDK.getInstance().getConfig();
            postData.put("ak", config.getAppkey());
            postData.put("sdkv", "v1.5.1");
            postData.put("sdk", "and");
            postData.put("did", config.getDid());
            postData.put("cn", config.getChannel());

            long lTime = getZhugeSettings().getLong(REQUEST_TIME, 0);
            if (lTime != 0L) {
                postData.put("lt", lTime);
            }

            if (ZhugeSDK.getInstance().getConfig().isDebug()) {
                postData.put("debug", 1);
            }

            String cuid= getZhugeSettings().getString("cuid",null);
            if(cuid!=null){
                postData.put("cuid", cuid);
            }

            postData.put("ts", TimeUtils.formatTime(System.currentTimeMillis()));
            postData.put("type", "statis");
            JSONArray jsonArray = new JSONArray();
            for (ZGJSONObject zgjsonObject : events) {
                jsonArray.put(zgjsonObject);
            }
            postData.put("data", jsonArray);
            return postData;
        } catch (Exception e) {
            ZhugeSDK.getInstance().getConfig().debug("数据组装出错" + e.getMessage());
        }
        return null;
    }

    /**
     * Creates a new client per call and posts three form fields. The duration is saved whenever
     * execute returns, whatever the status code. Success needs HTTP 200 and return_code 0; since
     * optInt gives 0 when the key is absent, a 200 JSON body without return_code also counts as
     * success.
     */
    private boolean requestAPI(JSONObject postData){
        try {
            boolean isUploadSuccess = false;
            String path = ZhugeSDK.getInstance().getConfig().getUploadUrl();
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, ZhugeSDK.getInstance().getConfig().getConnectTimeout());
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, ZhugeSDK.getInstance().getConfig().getReadTimeout());
            HttpPost httpPost = new HttpPost(path);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "event_statis_srv.upload"));
            // 先压缩，再BASE64编码
            params.add(new BasicNameValuePair("compress", "1"));
            // getBytes uses the platform default charset; Base64.DEFAULT inserts line breaks,
            // which are stripped so the field is one line.
            params.add(new BasicNameValuePair("event", Base64.encodeToString(compress(postData.toString().getBytes()),
                    Base64.DEFAULT).replace("\r", "").replace("\n", "")));

            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            long before = System.currentTimeMillis();
            HttpResponse response = client.execute(httpPost);
            long after = System.currentTimeMillis();
            //保存请求服务器时间
            saveRequestTime(after - before);

            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                BufferedInputStream responseStream = new BufferedInputStream(response.getEntity().getContent());

                ByteArrayOutputStream responseData = new ByteArrayOutputStream(1024);
                int c;
                // Reads the body a byte at a time into memory before parsing it as UTF-8 JSON.
                while ((c = responseStream.read()) != -1) {
                    responseData.write(c);
                }

                JSONObject responseDict = new JSONObject(responseData.toString("UTF-8"));
                if (responseDict.optInt("return_code") == 0) {
                    isUploadSuccess = true;
                }else{
                    ZhugeSDK.getInstance().getConfig().debug("请求服务器失败，服务器响应码"+responseDict.optInt("return_code") );
                }
            }
            return isUploadSuccess;
        } catch (Exception e){
            ZhugeSDK.getInstance().getConfig().debug("连接服务器出错"+e);
            return false;
        }
    }


    /**
     * 压缩
     */
    public byte[] compress(byte[] data) {
        byte[] output = new byte[0];
        Deflater compressor = new Deflater();
        compressor.reset();
        compressor.setInput(data);
        compressor.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            // One byte larger than the input, so even empty input gives a non-empty buffer and
            // deflate can make progress until finished.
            byte[] buf = new byte[data.length + 1];
            while (!compressor.finished()) {
                int i = compressor.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e) {
            output = data;
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Releases the Deflater's native resources, which are not freed by closing the stream.
        compressor.end();
        return output;
    }

    /**
     * 数据直接发送，不经过本地存储
     */
    public void sendDataImmediately(final  ZGJSONObject data){
        final  List<ZGJSONObject> eventList = new ArrayList<ZGJSONObject>(1);
        eventList.add(data);
        ensureDebugExecutor();
        debugExecutor.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = sendData(eventList);
                boolean send_status = requestAPI(jsonObject);
                if(send_status){
                    ZhugeSDK.getInstance().getConfig().debug("上传数据成功");
                }
            }
        });
    }
}
