/*
 * Reports the active network's ConnectivityManager type constant, such as TYPE_WIFI, or -100 when
 * nothing can carry an upload.
 */
package com.zhuge.analysis.sys_svs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtils {

    private final Context context;

    public ConnectivityUtils(Context context) {
        this.context = context;
    }

    /**
     * The type of the active network, or -100 when there is none or it is not connected.
     */
    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is not connected also gives -100. Harness.network(false) sets
        // up exactly this case.
        if (info == null || !info.isConnected()) {
            return -100;
        }
        return info.getType();
    }
}
