/*
 * Finds the foreground app process by scanning ActivityManager's running processes and returning
 * the first one marked IMPORTANCE_FOREGROUND.
 */
package com.zhuge.analysis.sys_svs;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ActivityServicesUtils {

    private final Context context;

    public ActivityServicesUtils(Context context) {
        this.context = context;
    }

    /**
     * The process name of the running app process in the foreground, or "" when there is none.
     */
    public String getForegroundPackage() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null, hence the check before iterating.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // Harness gives its process the package name as processName, so a match
                    // against the package name tells the store the app is in front.
                    return process.processName;
                }
            }
        }
        // An empty string, not null, so callers can compare the result without a null check.
        return "";
    }
}
