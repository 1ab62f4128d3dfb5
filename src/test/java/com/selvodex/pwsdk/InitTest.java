/*
 * Checks that init sends the game ids and device id to api/initialize, keeps the settings it
 * returns, and copes with failed fetches. One test turns features off and confirms that the login
 * screen and the share call refuse them without reaching the server. The others make the test
 * server answer badly a set number of times. They check the retry count and the dialogs shown when
 * init keeps failing.
 */
package com.selvodex.pwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Init fetches api/initialize and applies its settings; failed fetches retry, ask, then offer exit. */
public class InitTest extends SdkTestBase {

    @Test
    public void initAppliesTheServersSettings() throws Exception {
        server.init.put("indulge", 1).put("open_register", 0).put("open_tourist_login", 0).put("open_wx_login", 0)
                .put("marquee", "维护公告").put("marquee_url", "https://sdkadmin.vendor.example/Public/notice")
                .put("toutiao_app_id", "tt1").put("toutiao_app_channel", "ttc");
        init();
        Map<String, String> r = request("api/initialize");
        assertEquals("101", r.get("game_id"));
        assertEquals("202", r.get("game_pack_id"));
        assertEquals("a1b2c3d4e5f60718", r.get("device_id"));
        // The request goes to this host; the game and pack ids come from init's arguments.
        assertEquals("sdkserver-v2.vendor.example", server.hosts("api/initialize").get(0));
        assertTrue(main.isIndulge);
        assertFalse(main.isReview);
        assertEquals("维护公告", main.getShowMarquee());
        assertTrue(main.judgeMarqueeUrl());
        assertTrue(logged("AppLog", "init appId=tt1, channel=ttc"));

        // the closed switches, as the login screen shows them
        main.loginSDK(cb, cb);
        PW_LoginActivity a = open(PW_LoginActivity.class);
        assertFalse(a.findViewById(R.id.pw_tourist_button).isShown());
        assertEquals(View.GONE, a.findViewById(R.id.pw_wechat_login_node).getVisibility());
        // Although hidden, the tourist button still answers a click with a toast saying tourist
        // login is closed.
        click(a, R.id.pw_tourist_button);
        toast("游客登录暂未开放");
        click(a, R.id.pw_wechat_login_btn);
        toast("快捷登录暂未开放");
        click(a, R.id.pw_login_registerBtn);
        toast("注册未开放");
        main.shareWeiXin("https://game.example/invite", "邀请", "一起玩", cb);
        toast("暂未开放分享");
        // None of the closed paths reached account/login.
        assertTrue(server.requests("account/login").isEmpty());
    }

    @Test
    public void failedFetchesAreRetried() {
        // Two broken answers and then a good one make three requests in all, so at least two
        // retries happen inside one init.
        server.breakNext("api/initialize", 2);
        init();
        assertEquals(3, server.requests("api/initialize").size());
    }

    @Test
    public void failedInitAsksToRetryThenOffersOnlyExit() {
        // Every answer fails. The loop presses retry on each dialog asking to retry until one
        // asking to check the network appears; 12 rounds bound the loop.
        server.breakNext("api/initialize", 1000);
        main.initSDK(game, 101, 202, "secret");
        main.loginSDK(cb, cb);
        AlertDialog last = null;
        for (int i = 0; i < 12 && (last == null || !message(last).contains("检测网络")); i++) {
            if (last != null) {
                assertEquals("初始化失败,请重试", message(last));
                last.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            AlertDialog prev = last;
            // prev is copied because the lambda needs an effectively final value, and the wait
            // needs a new showing dialog, not the one just dismissed.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prev
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "init dialog");
            last = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("初始化失败,请检测网络", message(last));
        toast("初始化失败");
        assertFalse(wasStarted(PW_LoginActivity.class));
    }

    /**
     * String.valueOf turns the shadow's message into plain text, so a null message compares as
     * "null".
     */
    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }
}
