/*
 * Full-screen immersive screen that shows the terms layout. Both of its buttons finish it with no
 * exit animation. The back key is blocked on press and on release, so the buttons are the only way
 * out.
 */
package com.selvodex.pwsdk.terms;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.selvodex.playwahlesdk.R;

/**
 * 服务条款页，注册页的条款链接打开，两个按钮都关闭
 */
public class PW_TermsServiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are set before super.onCreate and setContentView, so the window starts
        // immersive. With IMMERSIVE, the bars stay hidden until the user swipes them back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_terms_service_layout);
    }

    public void onClickTerms(View view) {
        // Both ids finish the screen; a click from any other view does nothing.
        if (view.getId() == R.id.pw_terms_service_closeBtn) {
            finish();
        } else if (view.getId() == R.id.pw_terms_know_btn) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // (0, 0) removes the exit animation and is called right after super.finish so it applies
        // to this close.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is swallowed on this screen
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The release is swallowed too, so default back handling never sees either half of the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
