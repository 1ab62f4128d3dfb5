/*
 * A full-screen WebView page. onCreate loads the user-centre address from PW_UserInfoService once
 * and keeps every followed link inside the same WebView. The only way out is closeAction, because
 * Back is consumed on both key down and key up.
 */
package com.selvodex.pwsdk.floatview.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_UserInfoService;

/**
 * 用户中心页：WebView 显示 PW_UserInfoService.getUserCenterUrl()，关闭按钮退出
 */
public class PW_UserInfoActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_user_info_layout);

        webView = findViewById(R.id.pw_user_info_web);
        WebSettings ws = webView.getSettings();
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDefaultTextEncodingName("utf-8");
        // JavaScript is on, and wide-viewport overview mode fits the page to the screen width.
        ws.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links stay in this WebView instead of opening a browser.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(PW_UserInfoService.getInstance().getUserCenterUrl());
    }

    /**
     * Click handler of the close button; Back is swallowed.
     */
    public void closeAction(View v) {
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit has no window animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both the down and the up events for Back are consumed; handling only one would let the
        // other reach the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
