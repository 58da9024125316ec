/*
 * Buffers analytics events in a SharedPreferences file named after an app key, storing them as one
 * string of JSON texts joined by a delimiter, and uploads them in batches off the main thread. The
 * constructor restores today's upload count and starts a fixed-delay timer. Each tick checks
 * whether the host package is in the foreground and calls send; once the app has stayed out of the
 * foreground for 20 seconds, it flushes everything and stops the timer. send runs on a
 * single-thread executor, applies a daily quota and a batch-size threshold, and calls sendData,
 * which deflates and Base64-encodes the payload for an HTTP POST. Sent events are removed only
 * after the server reports success.
 */
package com.zhuge.analysis.util_svs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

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

public class EventStore {
	private final static String EVENT_KEY = "events";
	private final static String TOTALDAY_KEY = "total";
	/**
	 * Separator placed between serialized events in the stored string; events() splits on it to
	 * recover them.
	 */
	private final static String DELIMITER = "===";
	/**
	 * Static, so every instance shares one upload thread, and uploads run one at a time in
	 * submission order.
	 */
	private static ExecutorService executor_;
	private SharedPreferences zhugeSettings;
	private String spName;
	private SharedPreferences getZhugeSettings() { return zhugeSettings;}
	/**
	 * Set by sendData to the millisecond time of the last upload attempt; -100 until the first
	 * attempt.
	 */
	private long now_t= -100;

	private synchronized void ensureExecutor() {
		if (executor_ == null) {
			executor_ = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * The name pf is both the preferences file name and the key that sendData compares with the
	 * configured app key.
	 */
	public EventStore(Context context, String pf) {
		spName = pf;
		zhugeSettings = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		startUploadService(context);
		String todayInfo = getZhugeSettings().getString(TOTALDAY_KEY,"");
		if (todayInfo.equals("")){
			todayTotal = 0;
		}else {
			// The stored value is "millis|count". For example, stored 172800000 gives day 2; if
			// now is 259200000 (day 3), then 3 - 2 > 0 and the count resets to 0.
			String[] dayAndCount = todayInfo.split("\\|");
			if (System.currentTimeMillis() / 86400000 - Long.parseLong(dayAndCount[0]) / 86400000 > 0) {
				todayTotal = 0;
			} else {
				todayTotal = Integer.parseInt(dayAndCount[1]);
			}
		}
	}



	public ScheduledExecutorService timerService_;
	private ScheduledFuture timerFuture;
	public synchronized void startUploadService(final Context context) {
		if (timerService_ == null) {
			timerService_ = Executors.newSingleThreadScheduledExecutor();
		}

		// Both the first delay and the period are getPeriodTime seconds. Because the delay is
		// fixed, the 20-second sleep inside a tick pushes the next tick back.
		timerFuture = timerService_.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (activityServicesUtils == null){
					activityServicesUtils = new ActivityServicesUtils(context);
				}
				String presentPackage = activityServicesUtils.getForegroundPackage();
				ZhugeSDK.getInstance().getConfig().debug("foreground:"+presentPackage+"|"+context.getPackageName());
				// The foreground value only needs to contain the package name, not equal it.
				if (!presentPackage.contains(context.getPackageName())){
					try{
						ZhugeSDK.getInstance().getConfig().debug("开始等待");
						ZhugeSDK.getInstance().updateSessionEnd();
						// The sleep blocks the timer thread, so no other tick runs during the
						// wait.
						Thread.sleep(20000);
						ZhugeSDK.getInstance().getConfig().debug("等待结束");
						presentPackage = activityServicesUtils.getForegroundPackage();
						ZhugeSDK.getInstance().getConfig().debug("foreground:"+presentPackage+"|"+context.getPackageName());
						if (!presentPackage.contains(context.getPackageName())){
							ZhugeSDK.getInstance().getConfig().completeLastSession(context);
							EventStore.this.send(true);
							ZhugeSDK.getInstance().getConfig().debug("退出了");
							// Stopping is scheduled one second later on the same timer thread
							// rather than done inline.
							timerService_.schedule(new Runnable() {
								@Override
								public void run() {
									stopTimeService();
								}
							}, 1, TimeUnit.SECONDS);
						}else{
							// The app returned during the wait, so only a threshold-based send is
							// made, as in a normal tick.
							ZhugeSDK.getInstance().updateSessionEnd();
							EventStore.this.send(false);
							ZhugeSDK.getInstance().getConfig().debug("还没退出");
						}
					}catch (Exception e){
						e.printStackTrace();
					}

				}else{
					ZhugeSDK.getInstance().updateSessionEnd();
					EventStore.this.send(false);
				}
			}
		},ZhugeSDK.getInstance().getConfig().getPeriodTime(),ZhugeSDK.getInstance().getConfig().getPeriodTime(),TimeUnit.SECONDS);
	}

	/**
	 * Saves "millis|count" so a later constructor can restore the quota. cancel(false) lets a
	 * running tick finish, and the executor stays alive so startUploadService can schedule on it
	 * again.
	 */
	public synchronized boolean stopTimeService(){
		try{
			getZhugeSettings().edit().putString(TOTALDAY_KEY,System.currentTimeMillis()+"|"+todayTotal).commit();
			boolean cancelled = timerFuture.cancel(false);
			ZhugeSDK.getInstance().getConfig().debug("取消结果"+cancelled);
		}catch (Exception e){
			ZhugeSDK.getInstance().getConfig().debug("线程池关闭失败");
		}

		return false;
	}

	/**
	 * Read-modify-write of the whole stored string; synchronized so that a concurrent add and
	 * remove cannot overwrite each other. If joining returns null, the event is dropped and the
	 * stored list stays unchanged.
	 */
	public synchronized void addEvent(ZGJSONObject event) {
		List<ZGJSONObject> events = eventsList();
		events.add(event);
		String joined = joinEvents(events, DELIMITER);
		if (joined != null) {
			getZhugeSettings().edit().putString(EVENT_KEY, joined).commit();
		}
	}

	private String[] events() {
		String joinedEventsStr = getZhugeSettings().getString(EVENT_KEY, "");
		// Guards the empty case, where split would otherwise yield one empty entry.
		return joinedEventsStr.length() == 0 ? new String[0] : joinedEventsStr.split(DELIMITER);
	}

	/**
	 * Matching uses ZGJSONObject.equals, because both lists hold objects freshly parsed from the
	 * stored string. Nothing is written when no event matched.
	 */
	public synchronized void removeEvents(Collection<ZGJSONObject> eventsToRemove) {
		if (eventsToRemove != null && eventsToRemove.size() > 0) {
			List<ZGJSONObject> events = eventsList();
			if (events.removeAll(eventsToRemove)) {
				String joined = joinEvents(events, DELIMITER);
				if (joined == null) {
					return;
				}
				getZhugeSettings().edit().putString(EVENT_KEY, joined).commit();
				ZhugeSDK.getInstance().getConfig().debug("本地数据删除成功");
			}
		}
	}


	/**
	 * Entries that fail to parse are skipped, so the next add or remove drops them from storage
	 * for good. The result is ordered by "ts", oldest first, and a missing ts counts as -1. For
	 * example, ts 1000 and 1500 give a delta of -500, so the first stays first.
	 */
	public List<ZGJSONObject> eventsList() {
		String[] array = events();
		List<ZGJSONObject> events = new ArrayList<ZGJSONObject>(array.length);
		for (String s : array) {
			try {
				ZGJSONObject event = new ZGJSONObject(s);
				if (event != null) {
					events.add(event);
				}
			} catch (JSONException ignored) {
			}
		}

		Collections.sort(events, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject e1, JSONObject e2) {
				Long delta = e1.optLong("ts", -1) - e2.optLong("ts", -1);
				return delta.intValue();
			}
		});

		return events;
	}

	static String joinEvents(Collection<JSONObject> collection, String delimiter) {
		List<String> strings = new ArrayList<String>();
		for (JSONObject e : collection) {
			strings.add(e.toString());
		}
		return join(strings, delimiter);
	}

	/**
	 * Chosen for List<ZGJSONObject> arguments, since generics are invariant and such a list is not
	 * a Collection<JSONObject>.
	 */
	static String joinEvents(List<ZGJSONObject> collection, String delimiter) {
		List<String> strings = new ArrayList<String>();
		for (JSONObject e: collection) {
			strings.add(e.toString());
		}
		return join(strings, delimiter);
	}

	/**
	 * The delimiter goes only between items: ["a","b"] gives "a===b", and an empty collection
	 * gives "". Returns null if building the string runs out of memory, and callers then skip the
	 * write.
	 */
	static String join(Collection<String> collection, String delimiter) {
		StringBuilder builder = new StringBuilder();
		int i = 0;
		for (String s : collection) {
			builder.append(s);
			i++;
			if (i < collection.size()) {
				builder.append(delimiter);
			}
		}
		try{
			return builder.toString();
		}catch (OutOfMemoryError e){
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Removes only the event list; the saved daily total is kept.
	 */
	synchronized void clear() {
		SharedPreferences.Editor prefsEditor = getZhugeSettings().edit();
		prefsEditor.remove(EVENT_KEY);
		prefsEditor.commit();
	}

	public String getEventsString() {
		return getZhugeSettings().getString(EVENT_KEY, "");
	}

	private static ActivityServicesUtils activityServicesUtils;
	private synchronized boolean sendData(List<ZGJSONObject> events) {
		try {
			JSONObject postData = new JSONObject();

			ZhugeConfig config = ZhugeSDK.getInstance().getConfig();

			postData.put("sdkv","v1.2");
			postData.put("sdk","and");
			postData.put("did",config.getDid());//设备号
			postData.put("cn",config.getChannel());
			postData.put("ak",config.getAppkey());
			String cuid = getZhugeSettings().getString("cuid", null);
			if (cuid != null) {
				postData.put("cuid", cuid);
			}
			now_t = System.currentTimeMillis();
			// Seconds with three decimals: now_t 1234567 becomes "1234.567".
			postData.put("ts", new DecimalFormat("0.000").format(now_t / 1000d));

			postData.put("type", "statis");

			JSONArray jsonArray = new JSONArray();
			for (ZGJSONObject zgjsonObject : events) {
				jsonArray.put(zgjsonObject);
			}

			//有效性检测，即上传的数据只能是本appkey下的
			if (!spName.equals(config.getAppkey())){
				// Events stored under a preferences name other than the current app key are
				// deleted without being sent.
				removeEvents(events);
				ZhugeSDK.getInstance().getConfig().debug("要发送的不是本应用的数据");
				return false;
			}
			postData.put("data", jsonArray);

			Log.w("测试数据", postData.toString());


			// 拼接url
			String path="http://apipool.example/APIPOOL/";
			// http请求
			HttpClient client = new DefaultHttpClient();
			//设置链接超时
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, ZhugeSDK.getInstance().getConfig().getConnectTimeout());
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, ZhugeSDK.getInstance().getConfig().getReadTimeout());
			HttpPost httpPost = new HttpPost(path);
			// 构建参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "event_statis_srv.upload"));
			params.add(new BasicNameValuePair("compress", "1"));
			// The JSON envelope is deflated and Base64-encoded, and its line breaks are stripped
			// so that it fits in one form field.
			params.add(new BasicNameValuePair("event", Base64.encodeToString(compress(postData.toString().getBytes()), Base64.DEFAULT).replace("\r","").replace("\n","")));
			//发送请求
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse response = client.execute(httpPost);

			//解析服务器返回的数据
			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
				return false;
			}
			BufferedInputStream responseStream = new BufferedInputStream(response.getEntity().getContent());
			ByteArrayOutputStream responseData = new ByteArrayOutputStream(1024);
			int c;
			while ((c = responseStream.read()) != -1) {
				responseData.write(c);
			}
			JSONObject responseDict = new JSONObject(responseData.toString("UTF-8"));
			boolean success = responseDict.optInt("return_code") == 0;
			if (!success) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			ZhugeSDK.getInstance().getConfig().debug("请求数据出错");
			return false;
		}
	}

	/**
	 * volatile because it is written on the upload thread and read by stopTimeService on the timer
	 * thread.
	 */
	private volatile int todayTotal = 0;//当日已上传条数
	/**
	 * Starts at the current day number, not the day stored in preferences.
	 */
	private long totalDay = System.currentTimeMillis() / 86400000;//todayTotal所属的天
	public void send(final boolean flush) {
		try {
			ensureExecutor();
			executor_.submit(new Runnable() {
				public void run() {
					try {
						// While the config's network value is -100, the upload is skipped and the
						// events stay stored.
						if (ZhugeSDK.getInstance().getConfig().getNet() == -100){
							ZhugeSDK.getInstance().getConfig().debug("网络状态不佳|"+ZhugeSDK.getInstance().getConfig().getNet());
							return;
						}
						List<ZGJSONObject> eventList = eventsList();
						if (eventList.size()>0){
							long day = System.currentTimeMillis() / 86400000;
							if (day > totalDay) {
								totalDay = day;
								todayTotal = 0;
							}
							// The check blocks only once the count exceeds the limit, so one batch
							// can go past it. With a limit of 1000 and a total of 990, a batch of
							// 50 is sent, the total becomes 1040, and later sends are blocked.
							if (todayTotal > ZhugeSDK.getInstance().getConfig().getUpload_per_day()){
								ZhugeSDK.getInstance().getConfig().debug("数据超过每日上传的限制："+todayTotal);
								return;
							}
							// A flush sends any non-empty list; otherwise at least getLocalMax
							// events must be waiting.
							if (flush || eventList.size() >= ZhugeSDK.getInstance().getConfig().getLocalMax()){
								boolean send_status = sendData(eventList);
								if (send_status){
									ZhugeSDK.getInstance().getConfig().debug("上传数据成功");
									todayTotal = todayTotal+eventList.size();

									// Removes just the events that were read and sent; events
									// added during the upload remain stored.
									EventStore.this.removeEvents(eventList);
								}
							}else{
								ZhugeSDK.getInstance().getConfig().debug("数据不足以上传");
							}
						}
						return;
					} catch (Exception e) {
						ZhugeSDK.getInstance().getConfig().debug("发送数据线程出错");
						return;
					}

				}
			});
		} catch (Exception e) {
			ZhugeSDK.getInstance().getConfig().debug("上传过程出错");
		}
	}

	/***数据压缩算法***/
	public byte[] compress(byte[] str) {
		// zlib deflate. The buffer is one byte larger than the input, and each pass writes only
		// the bytes produced, so an empty input still yields a finished stream.
		Deflater compressor = new Deflater();
		compressor.reset();
		byte[] output = new byte[0];
		compressor.setInput(str);
		compressor.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(str.length);
		try {
			byte[] buf = new byte[str.length + 1];
			while (!compressor.finished()) {
				int i = compressor.deflate(buf);
				bos.write(buf, 0, i);
			}
			output = bos.toByteArray();
		} catch (Exception e) {
			// On failure the uncompressed input is returned instead.
			output = str;
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		compressor.end();
		return output;
	}
}
