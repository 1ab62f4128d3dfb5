// Stand-in for the MSA OAID SDK's JLibrary (device identifier host SDK, not rebuilt here).
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {

    /**
     * Only logs, whereas the MSA SDK's InitEntry prepares the library for InitSdk.
     */
    public static void InitEntry(Context context) {
        Log.i("JLibrary", "InitEntry " + context.getPackageName());
    }
}
