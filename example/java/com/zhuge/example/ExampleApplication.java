/*
 * A minimal host app whose onCreate passes itself, as the application Context, to ZhugeSDK.init
 * before any other SDK call.
 */
package com.zhuge.example;

import android.app.Application;

import com.zhuge.analysis.stat.ZhugeSDK;

/**
 * The example host app: it starts the SDK when the app starts.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ZhugeSDK.getInstance().init(this);
    }
}
