// Stand-in for Cocos2d-x's Cocos2dxActivity (the game engine host, not rebuilt here): a plain
// Activity that remembers the running instance, so that Cocos2dxHelper can answer from it.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sContext;

    /**
     * Does none of Cocos2d-x's engine setup and only records itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Log.i("Cocos2dxActivity", "onCreate " + getClass().getName());
    }

    public static Context getContext() {
        return sContext;
    }
}
