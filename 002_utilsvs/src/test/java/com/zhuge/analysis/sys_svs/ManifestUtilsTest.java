/*
 * Pins how ManifestUtils reads the app's meta-data, and what it returns when the meta-data or the
 * whole package is missing.
 */
package com.zhuge.analysis.sys_svs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsAppkeyAndChannelFromTheManifest() {
        // The expected values are the ones in the example app's manifest that Robolectric loads.
        assertArrayEquals(new String[]{"example-appkey", "example-channel"}, ManifestUtils.getDevInfo(app));
        assertEquals("com.zhuge.example", ManifestUtils.getAppInfo(app).packageName);

        // Clearing Robolectric's internal package info removes the meta-data without needing a
        // second manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        // Missing meta-data gives the text "null" rather than a Java null. ZhugeConfig.load would
        // then store that text as the appkey and channel.
        assertArrayEquals(new String[]{"null", "null"}, ManifestUtils.getDevInfo(app));
    }

    @Test
    public void unknownPackageGivesNoInfo() {
        // Overriding only getPackageName makes the package manager lookup fail, because no package
        // of that name is installed.
        ContextWrapper unknown = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.zhuge.unknown";
            }
        };
        assertArrayEquals(new String[]{"null", "null"}, ManifestUtils.getDevInfo(unknown));
        // Here getAppInfo returns null, so its callers need a null check.
        assertNull(ManifestUtils.getAppInfo(unknown));
    }
}
