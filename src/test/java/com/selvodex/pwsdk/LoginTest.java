/*
 * Exercises the login screens: account entry on the manual screen, tourist login, a refused login,
 * auto-login from saved preferences, and WeChat login arriving through either entry activity. Each
 * test starts with init and loginSDK so the SDK opens its screen, then fills fields, clicks, and
 * reads the recorded login request and the saved preferences. The preferences hold auto_login and
 * the last account. Tests seed them directly to steer which screen appears.
 */
package com.selvodex.pwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.login.PW_LoginAutoActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

/** The manual and auto-login screens, and the WeChat login result. */
public class LoginTest extends SdkTestBase {

    @Test
    public void accountLoginOnTheManualScreen() {
        init();
        main.loginSDK(cb, cb);
        PW_LoginActivity a = open(PW_LoginActivity.class);
        // Empty fields are checked in order, account then password, each with its own toast.
        click(a, R.id.pw_login_loginBtn);
        toast("请输入帐号");
        type(a, R.id.pw_login_username, "alice");
        click(a, R.id.pw_login_loginBtn);
        toast("请输入密码");
        type(a, R.id.pw_login_password, "pw123456");
        click(a, R.id.pw_showPw_btn);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) a.findViewById(R.id.pw_login_password)).getInputType());
        click(a, R.id.pw_login_loginBtn);
        // A loading dialog shows during the request and must close once the login returns.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        event("login " + id("alice"));
        Map<String, String> r = request("account/login");
        assertEquals("normal", r.get("login_type"));
        assertEquals("pw123456", r.get("password"));
        assertEquals(cb.user.token, main.getPwUserInfo().getToken());
        waitFor(() -> !loading.isShowing(), "loading dialog closed");
        assertFinishing(a);
        // Saving is waited for rather than asserted at once. A normal login stores auto_login and
        // the user name.
        waitFor(() -> prefs().getBoolean("auto_login", false), "account saved");
        assertEquals("alice", prefs().getString("last_login_username", ""));
    }

    @Test
    public void touristLogsInWithTheDeviceIdAndIsNotSaved() {
        init();
        main.loginSDK(cb, cb);
        PW_LoginActivity a = open(PW_LoginActivity.class);
        click(a, R.id.pw_tourist_button);
        event("login " + id("a1b2c3d4e5f60718"));
        assertEquals("tourist", request("account/login").get("login_type"));
        // A tourist login leaves auto-login off.
        assertFalse(prefs().getBoolean("auto_login", false));
    }

    @Test
    public void refusedLoginShowsTheServersMessageAndTurnsOffAutoLogin() {
        server.fail("account/login", "密码错误");
        init();
        main.loginSDK(cb, cb);
        PW_LoginActivity a = open(PW_LoginActivity.class);
        // Auto-login is turned on after the screen opened, so the test can see the refusal switch
        // it off.
        prefs().edit().putBoolean("auto_login", true).commit();
        type(a, R.id.pw_login_username, "alice");
        type(a, R.id.pw_login_password, "wrong123");
        click(a, R.id.pw_login_loginBtn);
        toast("登陆失败:密码错误");
        assertFalse(prefs().getBoolean("auto_login", true));
        assertFalse(a.isFinishing());
        assertTrue(cb.events.isEmpty());
    }

    @Test
    public void savedAccountLogsInAfterTheDelayOrSwitches() {
        // These seeded preferences make loginSDK open the auto-login screen showing the saved
        // name.
        prefs().edit().putBoolean("auto_login", true).putString("last_login_username", "alice")
                .putString("last_login_password", "pw123456").putString("last_login_type", "normal").commit();
        init();
        main.loginSDK(cb, cb);
        long t0 = System.currentTimeMillis();
        PW_LoginAutoActivity auto = open(PW_LoginAutoActivity.class);
        assertEquals("alice", ((TextView) auto.findViewById(R.id.pw_auto_login_username_edit)).getText().toString());
        event("login " + id("alice"));
        // The login is held back at least 2400 ms, leaving time to press switch.
        assertTrue(System.currentTimeMillis() - t0 >= 2400);
        assertEquals("pw123456", request("account/login").get("password"));
        assertFinishing(auto);

        main.loginSDK(cb, cb);
        auto = open(PW_LoginAutoActivity.class);
        // Switching cancels the pending login, returns to the manual screen and clears auto_login.
        click(auto, R.id.pw_auto_login_switch_btn);
        assertFinishing(auto);
        open(PW_LoginActivity.class);
        assertFalse(prefs().getBoolean("auto_login", true));
    }

    @Test
    public void weChatLoginThroughEitherEntryActivity() {
        init();
        for (Class<? extends Activity> entry : Arrays.asList(com.selvodex.mkqy.wxapi.WXEntryActivity.class,
                com.selvodex.zzjb.wxapi.WXEntryActivity.class)) {
            // Clearing the preferences keeps each round on the manual screen instead of
            // auto-logging in from the previous round.
            prefs().edit().clear().commit();
            main.loginSDK(cb, cb);
            PW_LoginActivity a = open(PW_LoginActivity.class);
            click(a, R.id.pw_wechat_login_btn); // the auth request goes to WeChat, not installed here
            SendAuth.Resp cancelled = new SendAuth.Resp();
            cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            assertFinishing(Robolectric.buildActivity(entry, fromWeChat(entry, cancelled)).setup().get());
            toast("微信登录失败");
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "wx-code-" + entry.getPackage().getName();
            // The accepted response carries this state value together with the code.
            resp.state = "selvodex_sdk_android_login_req";
            Activity e = Robolectric.buildActivity(entry, fromWeChat(entry, resp)).setup().get();
            // The code becomes the user name on the test server and is saved under
            // last_login_weixin_code.
            event("login " + id(resp.code));
            // only the accepted answer logged in, and the game heard of nothing else
            assertEquals(server.requests("account/login").size(), cb.events.size());
            assertEquals("wechat", request("account/login").get("login_type"));
            assertFinishing(e);
            assertFinishing(a);
            assertEquals(resp.code, prefs().getString("last_login_weixin_code", ""));
        }
    }
}
