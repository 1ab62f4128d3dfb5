/*
 * Two small helpers: an emptiness test over several strings, and the device id that AuthApi sends.
 */
package com.garvevio.opensdk.m;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class CommonUtils {

    /**
     * 任意一个为空即返回 true
     */
    public static boolean isAnyEmpty(String... values) {
        // Called with no values it returns false; a blank " " is not empty.
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设备 id：ANDROID_ID
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
