/*
 * Reads the host app's package info, plus the app key and channel entries from its manifest
 * meta-data, through PackageManager.
 */
package com.zhuge.analysis.sys_svs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zhuge.analysis.stat.ZhugeSDK;

public class ManifestUtils {


    /**
     * Returns null when the package lookup fails.
     */
    public static PackageInfo getAppInfo(Context con) {
        PackageInfo appInfo = null;
        try {
            appInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ZhugeSDK.getInstance().getConfig().debug("获取应用名称失败");
        }
        return appInfo;
    }


    /**
     * 获取manifest的数据
     */
    public static String[] getDevInfo(Context con) {

        // Returns {appkey, channel}. Both are "null" if the lookup fails or there is no meta-data.
        // A single missing key also becomes "null", because null + "" is "null", and a numeric
        // value becomes its decimal text.
        ApplicationInfo appInfo = null;
        try {
            appInfo = con.getPackageManager().getApplicationInfo(con.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            ZhugeSDK.getInstance().getConfig().debug("获取应用名称失败");
            return new String[]{"null", "null"};
        }
        if (appInfo.metaData == null) {
            return new String[]{"null", "null"};
        }
        String ak = appInfo.metaData.get("ZHUGE_APPKEY") + "";
        Log.e("ZhugeSDK", "appkey是---------" + ak);
        String cn = appInfo.metaData.get("ZHUGE_CHANNEL") + "";

        return new String[]{ak, cn};
    }
}
