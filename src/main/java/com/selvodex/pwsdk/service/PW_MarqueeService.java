/*
 * Keeps one marquee overlay for the activity held by PW_MainService. initMarquee builds the view
 * on that activity's UI thread and lays it over the whole content area. openMarquee and
 * closeMarquee then show or hide it once that has happened.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.selvodex.pwsdk.marquee.PW_MarqueeAllView;
import com.selvodex.pwsdk.util.PW_Util;

// 跑马灯
public class PW_MarqueeService {
    private static  PW_MarqueeService _instance;
    private Context _mContext;

    private boolean enableMarquee = false;

    private PW_MarqueeAllView pwMarqueeAllView;

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public  static PW_MarqueeService getInstance(){
        if (_instance == null){
            _instance = new PW_MarqueeService();
        }
        return _instance;
    }
    // 初始化跑马灯
    public void initMarquee(Context mContext){
        _mContext = mContext;

        final Activity mActivity = PW_MainService.getInstance().getActivity();
        // View creation and addContentView must run on the activity's UI thread. Because the
        // Runnable is only posted, initMarquee returns before the overlay exists, and an
        // openMarquee or closeMarquee call in that gap returns without effect.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                pwMarqueeAllView = new PW_MarqueeAllView(mActivity);
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mActivity.addContentView(pwMarqueeAllView, layoutParam);
                enableMarquee = true;
            }
        });
    }

    public void openMarquee(){
        // enableMarquee turns true once the view is attached, so show() and hide() never meet a
        // null view.
        if (!enableMarquee){
            return;
        }
        PW_Util.printMsg("PW_MarqueeService","pwMarqueeAllView  ===" + pwMarqueeAllView);
        pwMarqueeAllView.show();
    }

    public void closeMarquee(){
        if (!enableMarquee){
            return;
        }
        pwMarqueeAllView.hide();
    }


}
