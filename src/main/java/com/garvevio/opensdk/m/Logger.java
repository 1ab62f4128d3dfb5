/*
 * A static, switchable wrapper over android.util.Log with one tag; the message parts are joined
 * before logging.
 */
package com.garvevio.opensdk.m;

import android.util.Log;

/**
 * 日志：仅在 enabled 打开时输出（ApiUrls.selectUrl 发现 zlogfile 时打开）。
 */
public class Logger {

    private static final String TAG = "GarveVioSDK";

    /**
     * Off by default, so nothing is logged until it is set.
     */
    public static boolean enabled = false;

    public static void debug(String... messages) {
        if (enabled) {
            Log.d(TAG, join(messages));
        }
    }

    public static void error(String... messages) {
        if (enabled) {
            Log.e(TAG, join(messages));
        }
    }

    private static String join(String... messages) {
        StringBuilder builder = new StringBuilder();
        for (String message : messages) {
            // Parts are joined with single spaces, so ("a", "b") gives "a b"; a null part appears
            // as "null".
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(message);
        }
        return builder.toString();
    }
}
