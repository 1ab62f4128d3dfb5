// Stand-in for Cocos2d-x's Cocos2dxHelper (the game engine host, not rebuilt here): answers from
// the running Cocos2dxActivity and android.os.Build.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Build;

public class Cocos2dxHelper {

    public static Activity getActivity() {
        return (Activity) Cocos2dxActivity.getContext();
    }

    public static String getVersion() {
        try {
            Activity activity = getActivity();
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
