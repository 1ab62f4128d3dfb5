/*
 * Covers the SDK services used once a player is in the game: role reporting, the user-centre web
 * page, WeChat sharing, the marquee and float overlays, and small utilities. Tests log in through
 * the base class helpers and call a service. They then check the request the test server recorded,
 * the activity the SDK started, or lines logged under the AppLog tag. Private helpers read the
 * user-centre page's last URL and simulate a tap on the marquee. marqueeAfterLogin sets the init
 * fields a marquee test needs before logging in.
 */
package com.selvodex.pwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.floatview.userinfo.PW_UserInfoActivity;
import com.selvodex.pwsdk.login.PW_LoginAutoActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_UserInfoService;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/** Role report, user centre, WeChat share, marquee, float button, utilities. */
public class GameServicesTest extends SdkTestBase {

    /**
     * Opens the user-centre screen the SDK just started and reads the URL its WebView last loaded,
     * so the SDK must have started that screen beforehand.
     */
    private String userCentreUrl() {
        PW_UserInfoActivity u = open(PW_UserInfoActivity.class);
        return shadowOf((WebView) u.findViewById(R.id.pw_user_info_web)).getLastLoadedUrl();
    }

    @Test
    public void roleReport() {
        init();
        login("role");
        // The arguments map in order to s_id, u_id, u_lv, u_vip_lv and c_time, so the role name
        // lands in u_id. The level is also logged under AppLog.
        main.upperUserInfo(12, "勇者", 30, 2, 1700000000L, "一区");
        Map<String, String> r = request("DataReporting/info");
        assertEquals("12", r.get("s_id"));
        assertEquals("勇者", r.get("u_id"));
        assertEquals("30", r.get("u_lv"));
        assertEquals("2", r.get("u_vip_lv"));
        assertEquals("1700000000", r.get("c_time"));
        assertEquals(main.getPwUserInfo().token, r.get("token"));
        assertTrue(logged("AppLog", "onEventUpdateLevel 30"));
    }

    @Test
    public void userCentrePages() {
        init();
        login("uc");
        // The account page URL combines the pack id, role id and account id passed here with the
        // device id and the current token.
        PW_UserInfoService.getInstance().openUserInfoUrl("202", 7, "U77");
        PW_UserInfoActivity u = open(PW_UserInfoActivity.class);
        assertEquals("https://sdkadmin.vendor.example/Public/sdk_account?game_pack_id=202&role_id=7&account_id=U77"
                        + "&imei_id=a1b2c3d4e5f60718&token=" + main.getPwUserInfo().token,
                shadowOf((WebView) u.findViewById(R.id.pw_user_info_web)).getLastLoadedUrl());
        click(u, R.id.pw_user_info_closeBtn);
        assertFinishing(u);
        // openUrl loads the given address unchanged.
        PW_UserInfoService.getInstance().openUrl("https://sdkadmin.vendor.example/Public/notice");
        assertEquals("https://sdkadmin.vendor.example/Public/notice", userCentreUrl());
    }

    @Test
    public void weChatShareOfAPageAndAnImageReportsSuccess() throws Exception {
        // With the toutiao settings present, starting a share already posts account/toutiaoReturn.
        server.init.put("toutiao_app_id", "tt1").put("toutiao_app_channel", "ttc");
        init();
        login("sharer");
        main.shareWeiXin("https://game.example/invite", "邀请", "一起玩", cb);
        request("account/toutiaoReturn");
        // a cancelled or failed share closes the entry screen and is not reported as shared
        for (Class<? extends Activity> entry : Arrays.asList(com.selvodex.mkqy.wxapi.WXEntryActivity.class,
                com.selvodex.zzjb.wxapi.WXEntryActivity.class)) {
            // Each failure code is sent to each of the two entry classes, and every one must
            // finish without a share event.
            for (int code : new int[]{BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_SENT_FAILED}) {
                SendMessageToWX.Resp failed = new SendMessageToWX.Resp();
                failed.errCode = code;
                assertFinishing(Robolectric.buildActivity(entry, fromWeChat(entry, failed)).setup().get());
            }
        }
        assertTrue(cb.events.toString(), cb.events.stream().noneMatch("share"::equals));
        // A fresh Resp has errCode 0, the success code, so this one reports share and closes.
        Activity e = Robolectric.buildActivity(com.selvodex.zzjb.wxapi.WXEntryActivity.class,
                fromWeChat(com.selvodex.zzjb.wxapi.WXEntryActivity.class, new SendMessageToWX.Resp())).setup().get();
        event("share");
        assertFinishing(e);

        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image share takes a file path, so a small PNG in the cache dir is enough. Its
        // success arrives through the other entry class and brings a second toutiaoReturn.
        main.shareWeiXin(png.getAbsolutePath(), cb);
        Robolectric.buildActivity(com.selvodex.mkqy.wxapi.WXEntryActivity.class,
                fromWeChat(com.selvodex.mkqy.wxapi.WXEntryActivity.class, new SendMessageToWX.Resp())).setup();
        waitFor(() -> cb.events.stream().filter("share"::equals).count() == 2
                && server.requests("account/toutiaoReturn").size() == 2, "second share result");
    }

    /** The marquee shown after a login, once init gave this text and URL. */
    private TextView marqueeAfterLogin(String text, String url) throws Exception {
        server.init.put("marquee", text).put("marquee_url", url);
        init();
        login("mq");
        TextView m = game.findViewById(R.id.pw_marquee_view11);
        waitFor(() -> m.getVisibility() == View.VISIBLE, "marquee");
        return m;
    }

    /** A tap on the marquee: whether its movement method took it. */
    private static boolean tap(TextView m) {
        // Only an ACTION_UP is sent, at point (1,1) near the start of the text. The result is
        // whatever the marquee's movement method returns for it.
        MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0);
        return m.getMovementMethod().onTouchEvent(m, new SpannableString(m.getText()), up);
    }

    @Test
    public void marqueeShowsAfterLoginClosesAndOpensItsUrl() throws Exception {
        TextView m = marqueeAfterLogin("春节活动开启", "https://sdkadmin.vendor.example/Public/notice");
        // With a URL, the text gains a details suffix and a tap opens that URL in the user centre.
        assertEquals("春节活动开启 《查看详情》", m.getText().toString());
        assertTrue(tap(m));
        assertEquals("https://sdkadmin.vendor.example/Public/notice", userCentreUrl());
        click(game, R.id.pw_close_marquee_btn);
        assertEquals(View.GONE, m.getVisibility());
    }

    @Test
    public void marqueeWithoutUrlHasNoDetailsAndATapOpensNothing() throws Exception {
        // The literal string "null" means no URL: the text stays bare and a tap starts nothing.
        TextView m = marqueeAfterLogin("维护公告", "null");
        assertEquals("维护公告", m.getText().toString());
        tap(m);
        assertFalse(wasStarted(PW_UserInfoActivity.class));
    }

    @Test
    public void floatButtonShowsAfterLoginAndOpensTheUserCentre() throws Exception {
        server.init.put("open_float_view", 1);
        init();
        // The float button is added once init finishes but stays hidden until a login; a fresh
        // login call hides it again.
        waitFor(() -> game.findViewById(R.id.pw_float_view) != null, "float button");
        View f = game.findViewById(R.id.pw_float_view);
        assertEquals(View.GONE, f.getVisibility());
        login("fl");
        waitFor(() -> f.getVisibility() == View.VISIBLE, "float button shown");
        f.performClick();
        assertTrue(userCentreUrl().contains("&account_id=" + id("fl") + "&"));
        main.login();
        waitFor(() -> f.getVisibility() == View.GONE, "float button hidden on login");
    }

    @Test
    public void utilities() throws Exception {
        // md5 yields lowercase hex, the standard digest for "abc"; an empty input is expected to
        // give back an empty string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PW_MainService.md5("abc"));
        assertEquals("", PW_MainService.md5(""));
        // ANDROID_ID is set to this value, and getDeviceUUID must return something else: a valid
        // UUID that stays the same across calls.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        main.setDebug(true);
        // The delay is given in seconds and stored in milliseconds, so 300 becomes 300000.
        main.setDelayPeriodTime(300);
        assertEquals(300000L, get(main, "delayPeriodTime"));
        server.init.put("indulge", 1);
        init();
        String uuid = main.getDeviceUUID();
        assertNotEquals("9774d56d682e549c", uuid);
        UUID.fromString(uuid);
        assertEquals(uuid, main.getDeviceUUID());
        assertTrue(logged("PW_MainService", "SDK初始化成功"));

        login("ut");
        waitFor(() -> main.loginGameSuccess, "login");
        // While paused, tick must not reach getIndulgenceStatus. The sleep and idle wait give any
        // stray request time to arrive before the check.
        main.onPause();
        assertTrue(logged("AppLog", "onPause"));
        tick();
        Thread.sleep(300);
        waitFor(() -> true, "idle");
        assertTrue(server.requests("account/getIndulgenceStatus").isEmpty());
        // After onResume, the same tick does send the check.
        main.onResume();
        assertTrue(logged("AppLog", "onResume"));
        tick();
        request("account/getIndulgenceStatus");

        // After destroy, login runs init again, giving a second api/initialize, and then starts
        // the auto-login screen.
        main.destroy();
        main.login();
        waitFor(() -> server.requests("api/initialize").size() == 2, "init again after destroy");
        started(PW_LoginAutoActivity.class);
    }
}
