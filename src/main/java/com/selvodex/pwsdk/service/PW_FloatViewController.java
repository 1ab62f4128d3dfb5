/*
 * Owns one floating "我的" button laid over the Activity that PW_MainService holds. init must run
 * first: it records whether the feature is on and creates the button hidden. showFloatView and
 * hideFloatView then only change its visibility, and show does nothing unless init turned the
 * feature on. All view work is posted to the Activity's UI thread, so these methods may be called
 * from any thread. A click opens the user-center page for the current user and game pack.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.util.PW_UserInfo;

/**
 * 悬浮按钮：登录成功后显示（初始化开启时），点击打开用户中心
 */
public class PW_FloatViewController {
    private static PW_FloatViewController _instance;
    //初始化是否开启悬浮窗
    private boolean openFloatView = false;
    private Button floatView;

    public static PW_FloatViewController getInstance() {
        if (_instance == null) {
            _instance = new PW_FloatViewController();
        }
        return _instance;
    }

    /**
     * The button is attached hidden over PW_MainService's Activity, on its UI thread; a later
     * init replaces it.
     */
    public void init(Context mContext, boolean open) {
        // The flag is set before the post, so a later showFloatView already sees it. A visibility
        // change that runs before the posted creation finds a null or old button, and the change
        // is lost.
        openFloatView = open;
        // The Activity is dereferenced without a check, so init needs PW_MainService to hold one;
        // setVisibility, by contrast, returns quietly when it is null.
        final Activity mActivity = PW_MainService.getInstance().getActivity();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing the previous button first keeps repeated init calls from stacking
                // buttons in the content view.
                if (floatView != null && floatView.getParent() != null) {
                    ((ViewGroup) floatView.getParent()).removeView(floatView);
                }
                floatView = new Button(mActivity);
                floatView.setId(R.id.pw_float_view);
                floatView.setText("我的");
                floatView.setContentDescription("用户中心");
                floatView.setTextColor(Color.WHITE);
                floatView.setBackgroundResource(R.drawable.pw_btn_bg);
                // The button starts GONE; only showFloatView, after login and with the feature on,
                // makes it visible.
                floatView.setVisibility(View.GONE);
                floatView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUserCenter();
                    }
                });
                // The button is pinned to the start edge and centered vertically in the Activity's
                // content frame.
                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.START | Gravity.CENTER_VERTICAL);
                mActivity.addContentView(floatView, layoutParam);
            }
        });
    }

    public void showFloatView() {
        // When init turned the feature off, nothing is posted and the button stays hidden.
        if (!openFloatView) return;
        setVisibility(View.VISIBLE);
    }

    public void hideFloatView() {
        setVisibility(View.GONE);
    }

    private void setVisibility(final int visibility) {
        Activity mActivity = PW_MainService.getInstance().getActivity();
        // With no Activity there is no view to change.
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a call that runs before init's posted creation.
                if (floatView != null) floatView.setVisibility(visibility);
            }
        });
    }

    private void openUserCenter() {
        PW_UserInfo pwUserInfo = PW_MainService.getInstance().getPwUserInfo();
        // Without a logged-in user, a click does nothing.
        if (pwUserInfo == null) return;
        // Concatenation turns the numeric id into text, so 202 becomes "202".
        String game_pack_id = "" + PW_MainService.getInstance().game_pack_id;
        PW_UserInfoService.getInstance().openUserInfoUrl(game_pack_id, 0, pwUserInfo.user_id);
    }
}
