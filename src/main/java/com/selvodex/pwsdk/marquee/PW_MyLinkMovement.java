/*
 * Touch handler for the marquee text. When PW_MainService reports a marquee URL, lifting a finger
 * opens that URL through PW_UserInfoService; every other event goes to normal link handling. One
 * shared instance is created lazily on first use.
 */
package com.selvodex.pwsdk.marquee;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_UserInfoService;

/**
 * 跑马灯点击：有链接时打开跑马灯地址
 */
public class PW_MyLinkMovement extends LinkMovementMethod {

    private static PW_MyLinkMovement _instance;

    public static PW_MyLinkMovement getInstance() {
        if (_instance == null) {
            _instance = new PW_MyLinkMovement();
        }
        return _instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only ACTION_UP acts, so one tap opens the URL once, and returning true consumes that
        // event. When judgeMarqueeUrl is false, all events fall through to LinkMovementMethod.
        if (event.getAction() == MotionEvent.ACTION_UP && PW_MainService.getInstance().judgeMarqueeUrl()) {
            PW_UserInfoService.getInstance().openUrl(PW_MainService.getInstance().getMarqueeUrl());
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
