/*
 * Buffers analytics events as JSON text in a private SharedPreferences file and uploads them in
 * compressed batches over HTTP. addEvent appends each event to one string stored under "events"
 * and joined by "===", eventsList parses and sorts that string by "ts", and removeEvents rewrites
 * it without the uploaded entries. A repeating timer task checks whether this app is still in the
 * foreground, updates the session and calls send, which runs on a shared single-thread executor
 * that builds the payload in sendData, posts it in requestAPI and removes the sent events on
 * success. A daily counter, todayTotal, is saved under "total" as "millis|count" and caps how many
 * events are uploaded per day.
 */
package com.zhuge.analysis.util_svs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zhuge.analysis.stat.ZhugeConfig;
import com.zhuge.analysis.stat.ZhugeSDK;
import com.zhuge.analysis.sys_svs.ActivityServicesUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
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

/**
 * executor_ and activityServicesUtils are static and so shared by every instance, while the
 * preferences, timer handle and daily counter belong to each instance.
 */
public class EventStore {
    /**
     * Preferences file named by the constructor's pf argument; sendData also compares that name
     * with the configured appkey.
     */
    private SharedPreferences zhugeSettings;
    private String spName;

    private SharedPreferences getZhugeSettings() {
        return zhugeSettings;
    }

    private static final String EVENT_KEY = "events";
    private static final String TOTALDAY_KEY = "total";
    private static final String DELIMITER = "===";
    /**
     * Holds the upload time in milliseconds, set each time sendData builds a payload.
     */
    private long now_t = -100;
    /**
     * Created lazily by ensureExecutor; having a single thread means queued send and
     * sendDataImmediately jobs run one after another.
     */
    private static ExecutorService executor_;
    public ScheduledExecutorService timerService_;
    private ScheduledFuture timerFuture;
    private static ActivityServicesUtils activityServicesUtils;
    /**
     * Volatile because send updates it on the executor thread while stopTimeService reads it on
     * the timer thread.
     */
    private volatile int todayTotal = 0;
    // the day that todayTotal counts, in whole days since the epoch
    private long totalDay = System.currentTimeMillis() / (1000 * 60 * 60 * 24);

    /**
     * Creates the shared executor on first use; every later call reuses it.
     */
    private synchronized void ensureExecutor() {
        if (executor_ == null) {
            executor_ = Executors.newSingleThreadExecutor();
        }
    }

    public EventStore(Context context, String pf) {
        spName = pf;
        zhugeSettings = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        //检测用户是否离开
        startUploadService(context);
        //获取一天内数据上传的记录
        String todayInfo = getZhugeSettings().getString(TOTALDAY_KEY, "");
        if (!"".equals(todayInfo)) {
            // The saved value has the form written by stopTimeService, "millis|count", so index 0
            // is a timestamp and index 1 the count.
            String[] dayAndCount = todayInfo.split("\\|");
            long today = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
            // Dividing by milliseconds per day gives a day index: a saved 90000000|37 is day 1, so
            // if today is day 2 the difference 1 resets the count to 0, while on day 1 the count
            // 37 is restored.
            long lastUploadDay = Long.parseLong(dayAndCount[0]) / (1000 * 60 * 60 * 24);
            if (today - lastUploadDay > 0) {
                todayTotal = 0;
            } else {
                todayTotal = Integer.parseInt(dayAndCount[1]);
            }
        } else {
            todayTotal = 0;
        }
    }

    /**
     * Both the first delay and the period come from the config in seconds; with fixed delay each
     * run starts one period after the previous run ends, including any 20 second sleep below.
     */
    public synchronized void startUploadService(final Context context) {
        if (timerService_ == null) {
            timerService_ = Executors.newSingleThreadScheduledExecutor();
        }
        // 定时提交数据
        timerFuture = timerService_.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                String presentPackage;
                // Created on the timer thread on first run with the context of the first caller,
                // then reused by every instance.
                if (activityServicesUtils == null) {
                    activityServicesUtils = new ActivityServicesUtils(context);
                }
                presentPackage = activityServicesUtils.getForegroundPackage();
                // Foreground is detected by substring: any foreground package text containing this
                // app's package name counts as this app.
                if (!presentPackage.contains(context.getPackageName())) {
                    try {
                        ZhugeSDK.getInstance().getConfig().debug("会话暂停");
                        ZhugeSDK.getInstance().updateSessionEnd();//更新本次数据的session状态，session状态只能在上传数据之前修改
                        // Blocks the timer thread for 20 seconds, so no other scheduled work on
                        // timerService_ runs during the wait.
                        Thread.sleep(20 * 1000); //睡眠20s 再做检查
                        presentPackage = activityServicesUtils.getForegroundPackage();
                        if (!presentPackage.contains(context.getPackageName())) { //认为用户是离开了，或者退到后台很久的
                            // Still not in the foreground after the wait, so the session is closed
                            // and send(true) uploads regardless of the localMax threshold.
                            ZhugeSDK.getInstance().getConfig().completeLastSession(context);
                            send(true);
                            ZhugeSDK.getInstance().getConfig().debug("会话结束");
                            // Cancellation is scheduled one second later on the same timer thread
                            // rather than run inside this task.
                            timerService_.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    stopTimeService();
                                }
                            }, 1, TimeUnit.SECONDS);
                        } else {
                            ZhugeSDK.getInstance().getConfig().debug("会话继续");
                            // The session end is refreshed again because session state may only be
                            // changed before data is uploaded.
                            ZhugeSDK.getInstance().updateSessionEnd();//更新本次数据的session状态，session状态只能在上传数据之前修改
                            send(false);
                        }
                    } catch (Exception ex) {
                        // Catching here keeps exceptions, including an interrupted sleep, from
                        // escaping run, which would stop all future runs of a fixed-delay task.
                        ex.printStackTrace();
                    }
                } else {
                    ZhugeSDK.getInstance().updateSessionEnd();//更新本次数据的session状态，session状态只能在上传数据之前修改
                    //会话在前台进行，正常上传数据
                    send(false);
                }
            }
        }, ZhugeSDK.getInstance().getConfig().getPeriodTime(), ZhugeSDK.getInstance().getConfig().getPeriodTime(), TimeUnit.SECONDS);

    }
    //NOTE 关闭线程池

    public synchronized boolean stopTimeService() {
        try {
            // Saves the time and current count so a later constructor on the same day can restore
            // todayTotal; commit writes synchronously.
            getZhugeSettings().edit().putString(TOTALDAY_KEY, System.currentTimeMillis() + "|" + todayTotal).commit();
            // cancel(false) lets a run already in progress finish; the scheduler itself stays
            // alive.
            timerFuture.cancel(false);
        } catch (Exception e) {
            ZhugeSDK.getInstance().getConfig().debug("线程池关闭失败");
        }
        return false;
    }

    /**
     * Read-modify-write of the whole stored string; synchronized so adds and removes on this
     * instance cannot overwrite each other's result.
     */
    public synchronized void addEvent(ZGJSONObject event) {
        List<ZGJSONObject> events = eventsList();
        events.add(event);

        SharedPreferences.Editor prefsEditor = getZhugeSettings().edit();

        String eventsString = joinEvents(events, DELIMITER);
        // join returns null only after an OutOfMemoryError, in which case the new event is not
        // stored.
        if (null == eventsString) {
            return;
        }

        prefsEditor.putString(EVENT_KEY, eventsString);

        prefsEditor.commit();
    }

    private String[] events() {
        String joinedEventsStr = getZhugeSettings().getString(EVENT_KEY, "");
        // An empty stored value gives zero entries; split would otherwise return one empty string
        // that fails to parse.
        return (0 == joinedEventsStr.length()) ? new String[0] : joinedEventsStr.split(DELIMITER);
    }

    public synchronized void removeEvents(Collection<ZGJSONObject> eventsToRemove) {
        // Nothing to remove for null or empty input, so storage is left untouched.
        if (null == eventsToRemove || eventsToRemove.size() <= 0) {
            return;
        }
        List<ZGJSONObject> events = eventsList();
        // Storage is rewritten only when removeAll reports that the list changed.
        if (events.removeAll(eventsToRemove)) {
            String eventsString = joinEvents(events, DELIMITER);
            if (null == eventsString) {
                return;
            }
            getZhugeSettings().edit().putString(EVENT_KEY, eventsString).commit();
            ZhugeSDK.getInstance().getConfig().debug("本地数据删除成功");
        }
    }

    //ED 将之前的事件表变成事件列表，按照时间戳对事件进行排序
    public List<ZGJSONObject> eventsList() {
        // Entries that fail to parse are skipped, so they also vanish from storage at the next
        // addEvent or removeEvents rewrite.
        String[] array = events();
        List<ZGJSONObject> events = new ArrayList<ZGJSONObject>(array.length);
        for (String s : array) {
            try {
                ZGJSONObject event = new ZGJSONObject(s);
                if (event != null)
                    events.add(event);
            } catch (JSONException e) {
            }
        }
        // Sorts oldest first by "ts", and an event without "ts" counts as -1 and sorts first; for
        // example ts 1000 against 2500 gives -1500, so the first stays ahead.
        Collections.sort(events, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject e1, JSONObject e2) {
                Long delta = e1.optLong("ts", -1) - e2.optLong("ts", -1);
                return delta.intValue();
            }
        });
        return events;
    }

    /**
     * Overload for plain JSONObject collections; a List<ZGJSONObject> argument resolves to the
     * overload below.
     */
    static String joinEvents(Collection<JSONObject> collection, String delimiter) {
        List<String> strings = new ArrayList<String>();

        for (JSONObject e : collection) {
            strings.add(e.toString());
        }
        return join(strings, delimiter);
    }


    /**
     * Used by addEvent and removeEvents to turn the current event list back into the stored
     * string.
     */
    static String joinEvents(List<ZGJSONObject> collection, String delimiter) {
        List<String> strings = new ArrayList<String>();

        for (JSONObject e : collection) {
            strings.add(e.toString());
        }
        return join(strings, delimiter);
    }


    /**
     * Puts the delimiter between items only, so ["a","b","c"] gives "a===b===c" and an empty
     * collection gives "".
     */
    static String join(Collection<String> strings, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (String s : strings) {
            builder.append(s);
            i++;
            if (i < strings.size()) {
                builder.append(delimiter);
            }
        }

        // Building one large string can run out of memory; null then tells callers not to write
        // anything.
        try {
            return builder.toString();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes only the buffered events; the "total" counter and "cuid" entries are kept.
     */
    synchronized void clear() {
        SharedPreferences.Editor prefsEditor = getZhugeSettings().edit();
        prefsEditor.remove(EVENT_KEY);
        prefsEditor.commit();
    }

    //ED 返回全部的事件
    public String getEventsString() {
        return getZhugeSettings().getString(EVENT_KEY, "");
    }

    /**
     * All checks and the upload run later on the executor thread, so the caller never blocks; a
     * flush of false waits for enough buffered events.
     */
    public void send(final boolean flush) {
        try {
            //execute trigger sender
            ensureExecutor();
            executor_.submit(new Runnable() {
                public void run() {
                    try {
                        // A network state of -100 skips the upload and leaves the events stored
                        // for a later run.
                        if (ZhugeSDK.getInstance().getConfig().getNet() == -100) {
                            ZhugeSDK.getInstance().getConfig().debug("网络状态不佳" + "|" + ZhugeSDK.getInstance().getConfig().getNet());
                            return;
                        }
                        List<ZGJSONObject> eventList = eventsList();
                        if (eventList.size() <= 0) {
                            return;
                        }

                        // Resets the counter when the day index moves past totalDay, so the limit
                        // applies per day.
                        long day = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
                        if (day > totalDay) {
                            totalDay = day;
                            todayTotal = 0;
                        }

                        // The check uses the count before this batch: with a limit of 1000,
                        // todayTotal 990 and 50 events, the batch is sent and todayTotal becomes
                        // 1040, blocking later batches that day.
                        if (todayTotal > ZhugeSDK.getInstance().getConfig().getUpload_per_day()) {
                            ZhugeSDK.getInstance().getConfig().debug("数据超过每日上传的限制：" + todayTotal);
                            return;
                        }

                        // A normal send waits until at least localMax events are stored; with
                        // localMax 5 and 3 events it returns and keeps them.
                        if (flush == false && eventList.size() < ZhugeSDK.getInstance().getConfig().getLocalMax()) {
                            return;
                        }

                        JSONObject jsonObject = sendData(eventList);
                        //提前return，防止状态还原错误
                        if (null == jsonObject)
                            return;
                        // Only on success are the counted and removed events exactly those in
                        // eventList; events added meanwhile stay stored.
                        boolean send_status = requestAPI(jsonObject);
                        if (send_status == true) {
                            ZhugeSDK.getInstance().getConfig().debug("上传数据成功");
                            todayTotal += eventList.size();
                            removeEvents(eventList);
                        }
                    } catch (Exception e) {
                        ZhugeSDK.getInstance().getConfig().debug("发送数据线程出错");
                    }

                }
            });
        } catch (Exception e) {
            ZhugeSDK.getInstance().getConfig().debug("上传过程出错");
        }
    }

    //compose data to send
    private synchronized JSONObject sendData(List<ZGJSONObject> eventList) {
        // Builds the request body: fixed SDK fields, device and channel data from the config, an
        // optional "cuid", the send time and the events under "data".
        try {
            JSONObject postData = new JSONObject();
            ZhugeConfig config = ZhugeSDK.getInstance().getConfig();

            postData.put("sdkv", "v1.2");
            postData.put("sdk", "and");
            postData.put("did", config.getDid());
            postData.put("cn", config.getChannel());
            postData.put("ak", config.getAppkey());

            if (ZhugeSDK.getInstance().getConfig().isDebug()) {
                postData.put("debug", 1);
            }
            // "cuid" is read from this store's preferences file and is sent only when present.
            String cuid = getZhugeSettings().getString("cuid", null);
            if (cuid != null) {
                postData.put("cuid", cuid);
            }
            now_t = System.currentTimeMillis();
            // Sends seconds with three decimals, e.g. 1500000000123 ms becomes "1500000000.123".
            postData.put("ts", new DecimalFormat("0.000").format(now_t / 1000.0));
            postData.put("type", "statis");

            JSONArray jsonArray = new JSONArray();
            for (ZGJSONObject zgjsonObject : eventList)
                jsonArray.put(zgjsonObject);
            // 本次上传数据中，有要上传的app类型与本应用不匹配,剔除掉
            if (!spName.equals(config.getAppkey())) {
                // When this store's preferences name differs from the current appkey, the events
                // are deleted without upload and null tells the caller to stop.
                removeEvents(eventList);
                //清空老数据，本应用与发送的统计数据的appkey类型不匹配
                ZhugeSDK.getInstance().getConfig().debug("要发送的不是本应用的数据");
                return null;
            }
            postData.put("data", jsonArray);
            return postData;
        } catch (Exception e) {
            ZhugeSDK.getInstance().getConfig().debug("请求数据出错" + e.getMessage());
        }
        return null;
    }

    //send API reqs
    private boolean requestAPI(JSONObject postData) {
        // Any failure returns false, so send keeps the events stored for a later attempt.
        try {
            String path = "https://apipool.example/APIPOOL/";
            HttpClient client = new DefaultHttpClient();
            // Connect and read timeouts come from the config.
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, ZhugeSDK.getInstance().getConfig().getConnectTimeout());
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, ZhugeSDK.getInstance().getConfig().getReadTimeout());

            HttpPost httpPost = new HttpPost(path);


            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "event_statis_srv.upload"));
            params.add(new BasicNameValuePair("compress", "1"));
            // The JSON text is turned into bytes, deflated, Base64-encoded with line breaks
            // stripped, and sent as the form field "event" beside "method" and "compress".
            params.add(new BasicNameValuePair("event", Base64.encodeToString(compress(postData.toString().getBytes()), Base64.DEFAULT).replace("\r", "").replace("\n", "")));

            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse response = client.execute(httpPost);

            // Any status other than 200 fails without reading the body.
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                return false;
            }

            BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
            ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
            //读取数据
            int current = 0;
            // Reads the body one byte at a time into memory, then decodes it as UTF-8.
            while ((current = bis.read()) != -1) {
                bao.write(current);
            }
            JSONObject responseDict = new JSONObject(bao.toString("UTF-8"));
            // optInt returns 0 when "return_code" is absent, so a JSON body without that key
            // counts as success.
            boolean success = (0 == responseDict.optInt("return_code"));

            if (success == false) {
                ZhugeSDK.getInstance().getConfig().debug("请求服务器失败，服务器响应码" + responseDict.optInt("return_code"));
                return false;
            }
            return true;

        } catch (Exception e) {
            ZhugeSDK.getInstance().getConfig().debug("连接服务器出错" + e);
            return false;
        }
    }

    //compress string
    public byte[] compress(byte[] data) {
        // Deflates data with the default level into a complete zlib stream.
        byte[] output = new byte[0];

        // 创建压缩器
        Deflater compressor = new Deflater();

        compressor.reset();

        // 设置对像压缩
        compressor.setInput(data);

        //指示应用程序已提供了所有要压缩到输入的数据
        compressor.finish();

        // 创建一个可增长的字节数组输出流
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

        try {
            // The buffer is one byte longer than the input, and the loop keeps writing chunks
            // until the deflater finishes, so output larger than the buffer is still complete.
            byte[] buf = new byte[data.length + 1]; // 压缩数据可能比原始数据大
            while (!compressor.finished()) {
                // 使用默认压缩级别压缩此输入并将压缩的数据存储在buf中
                int i = compressor.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e) {
            // On failure the uncompressed input is returned instead.
            output = data;
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        //this is to avoid memeory leaks, should not be removed
        compressor.end();
        return output;
    }

    //External API, send data in current moment
    public void sendDataImmediately(ZGJSONObject data) {
        // Sends one event at once without storing it, skipping the network check, daily limit and
        // localMax; todayTotal is not increased, and the event is not kept if the upload fails.
        final List<ZGJSONObject> eventList = new ArrayList<ZGJSONObject>(1);
        eventList.add(data);
        ensureExecutor();
        executor_.submit(new Runnable() {
            public void run() {
                JSONObject jsonObject = sendData(eventList);//组织数据
                //提前return，防止状态还原错误
                if (null == jsonObject)
                    return;

                boolean send_status = requestAPI(jsonObject);
                // Success is only logged; there is nothing stored to remove.
                if (send_status == true) {
                    ZhugeSDK.getInstance().getConfig().debug("上传数据成功");
                }
            }
        });
    }
}
