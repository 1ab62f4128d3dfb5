/*
 * A full-screen WebView that loads the payment URL from the pay service and hands WeChat and
 * Alipay app links to external apps. isNextStep records whether such a hand-off has started.
 * closeAction uses it to tell the pay service either to check the payment or to cancel it, and
 * then finishes. The back key is swallowed, so closeAction is the only exit this class offers.
 */
package com.selvodex.pwsdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_PayService;

public class PW_PayWebActivity extends Activity {

    private WebView webView;
    /**
     * Set true only after startActivity returns without throwing, and reset before the first page
     * load.
     */
    private boolean isNextStep = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_pay_web_layout);

        webView = findViewById(R.id.pw_pay_web);
        WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDefaultTextEncodingName("utf-8");
        ws.setJavaScriptEnabled(true);
        //支持通过JS打开新窗口
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        String payUrl = PW_PayService.getInstance().getPayUrl();
        webView.setWebViewClient((new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // If no app handles the scheme, startActivity throws, the flag stays false, and
                // true is still returned so the WebView never tries to load the scheme itself.
                if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        isNextStep = true;
                    } catch (Exception e) {
                    }
                    return true;
                }else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                        isNextStep = true;
                    } catch (Exception e) {
                    }
                    return true;
                }else {
                    // All other links load in this same WebView rather than in a browser.
                    view.loadUrl(url);
                    return true;
                }

            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }


        }));
        isNextStep = false;
        webView.loadUrl(payUrl);

    }

    public void closeAction(View v) {
        // Example: the user was sent to an external pay app and then taps close, so the pay
        // service checks the payment. If no app was opened, the payment is cancelled.
        if(isNextStep){
            PW_PayService.getInstance().checkPay();
        }else{
            PW_PayService.getInstance().cancelPay();
        }

        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero enter and exit animations, so the screen disappears instantly.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on both key down and key up, so the system never sees it.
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
