// Stand-in for ByteDance's HumeSDK (reads a channel written into a distributed APK; host SDK, not
// rebuilt here): this package carries no channel.
package com.bytedance.hume.readapk;

import android.content.Context;
import android.util.Log;

public class HumeSDK {

    public static String getChannel(Context context) {
        Log.i("HumeSDK", "getChannel: no channel in " + context.getPackageName());
        return "";
    }

    /**
     * Returns fixed text, whereas HumeSDK reports its own version.
     */
    public static String getVersion() {
        return "stand-in";
    }
}
