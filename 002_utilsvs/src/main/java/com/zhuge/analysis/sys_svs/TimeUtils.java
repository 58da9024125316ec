/*
 * Formats timestamps as seconds text. DecimalFormat rounds half-even and takes its decimal
 * separator from the default locale.
 */
package com.zhuge.analysis.sys_svs;

import java.text.DecimalFormat;

public class TimeUtils {

    /**
     * Milliseconds become seconds with three decimals, so 1500000000123 becomes "1500000000.123".
     */
    public static String formatTime(long millis) {
        return new DecimalFormat("0.000").format(millis / 1000.0);
    }
}
