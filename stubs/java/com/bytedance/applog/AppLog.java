// Stand-in for ByteDance AppLog (analytics host SDK, not rebuilt here): logs what it is given
// through android.util.Log, and through the configured logger once init ran.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {

    static final String TAG = "AppLog";
    private static InitConfig config;

    static void log(String msg) {
        Log.i(TAG, msg);
        if (config != null && config.logger != null) config.logger.log(msg, null);
    }

    /**
     * Stores the config only for log, whereas AppLog's init starts the analytics SDK.
     */
    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        log("init " + initConfig);
    }

    public static void setUserUniqueID(String id) {
        log("setUserUniqueID " + id);
    }

    public static void onPause(Context context) {
        log("onPause");
    }

    public static void onResume(Context context) {
        log("onResume");
    }
}
