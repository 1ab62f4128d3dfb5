/*
 * Drives the SDK through what happens after the test server accepts a login, using the shared base
 * class's server, the callback recorder cb and helpers such as login, open, click and event. Each
 * test first sets fields on server.init or on a named server user, calls init so the SDK reads
 * them, then logs in and follows the screens the SDK starts. The login_status_action a user
 * carries picks the follow-up: 2 shows game-time tips, 3 real-name entry and 4 tourist binding.
 * The game's login callback is expected only once that step is done.
 */
package com.selvodex.pwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.bind.PW_TouristBindActivity;
import com.selvodex.pwsdk.bind.PW_TouristBindByPhoneActivity;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.realname.PW_RealNameActivity;
import com.selvodex.pwsdk.realname.PW_TipsContentActivity;
import com.selvodex.pwsdk.realname.PW_TipsGameTimeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** What follows a login (actions 2, 3, 4), real name, tourist binding, the periodic check, logout. */
public class AfterLoginTest extends SdkTestBase {

    @Test
    public void loginStatusActionsDecideWhatFollows() throws Exception {
        server.init.put("indulge", 1);
        init();
        // With indulgence_is_login at 0 the minor is refused. The toast carries the server's
        // indulgence text, and the tips' OK leads back to the login screen with no stored user and
        // auto-login off.
        server.user("minor").put("login_status_action", 2).put("indulgence_is_login", 0).put("indulgence", "未成年人禁止登录");
        login("minor");
        toast("未成年人禁止登录");
        PW_TipsGameTimeActivity tips = open(PW_TipsGameTimeActivity.class);
        click(tips, R.id.pw_tips_game_time_ok_btn);
        open(PW_LoginActivity.class);
        assertNull(main.getPwUserInfo());
        assertFalse(prefs().getBoolean("auto_login", true));

        // An adult with action 2 still sees the tips, but here OK completes the login, so the
        // callback must stay silent until the button is pressed.
        server.user("adult").put("login_status_action", 2);
        login("adult");
        tips = open(PW_TipsGameTimeActivity.class);
        assertTrue(cb.events.isEmpty());
        click(tips, R.id.pw_tips_game_time_ok_btn);
        event("login " + id("adult"));

        // Actions 3 and 4 only start their screens and do not finish the login, so the adult's
        // event stays the only one recorded.
        server.user("unnamed").put("login_status_action", 3);
        login("unnamed");
        started(PW_RealNameActivity.class);
        server.user("guest").put("login_status_action", 4);
        login("guest");
        started(PW_TouristBindActivity.class);
        assertEquals(1, cb.events.size());
    }

    @Test
    public void realNameThenLoginCompletes() throws Exception {
        server.init.put("indulge", 1);
        init();
        server.user("bob").put("login_status_action", 3);
        login("bob");
        PW_RealNameActivity r = open(PW_RealNameActivity.class);
        click(r, R.id.pw_realName_btn);
        toast("请输入姓名");
        type(r, R.id.pw_realName_edit, "张三");
        click(r, R.id.pw_realName_btn);
        toast("请输入有效的身份证号");
        type(r, R.id.pw_identify_edit, "11010119900307001X");
        // server.fail makes the endpoint refuse with this message; the screen shows it and stays
        // open.
        server.fail("account/realAuth", "身份证号与姓名不符");
        click(r, R.id.pw_realName_btn);
        toast("身份证号与姓名不符");
        assertFalse(r.isFinishing());
        int asked = server.requests("account/realAuth").size();
        // breakNext answers one request with something unreadable. The wait needs both the request
        // to be counted and the HTTP client's async calls to drain, so the asserts see the
        // finished handling rather than a call still in flight.
        server.breakNext("account/realAuth", 1);
        click(r, R.id.pw_realName_btn);
        waitFor(() -> server.requests("account/realAuth").size() > asked
                && threads("okhttp3.internal.connection.RealCall$AsyncCall") == 0, "the unreadable answer");
        assertFalse(r.isFinishing());
        assertTrue(cb.events.isEmpty());
        // Passing null clears the failure so the next attempt succeeds.
        server.fail("account/realAuth", null);
        click(r, R.id.pw_realName_btn);
        event("login " + id("bob"));
        Map<String, String> q = request("account/realAuth");
        assertEquals("张三", q.get("full_name"));
        assertEquals(id("bob"), q.get("user_id"));
        assertFinishing(r);
        // After a successful real-name check, the stored user's action is reset to 0.
        assertEquals(0, main.getPwUserInfo().login_status_action);
    }

    @Test
    public void touristBindsAPhoneThenLoginCompletes() throws Exception {
        server.init.put("indulge", 1);
        init();
        // A tourist's user name is the device id the test environment reports, so this configures
        // the tourist account.
        server.user("a1b2c3d4e5f60718").put("login_status_action", 4);
        main.loginSDK(cb, cb);
        click(open(PW_LoginActivity.class), R.id.pw_tourist_button);
        PW_TouristBindActivity confirm = open(PW_TouristBindActivity.class);
        // The token is captured before binding so the bind request can be checked against the
        // session it came from.
        String token = main.getPwUserInfo().token;
        click(confirm, R.id.pw_tourist_bind_btn);
        // Counts threads named after the phone-bind screen before it exists, so the end of the
        // test can wait for its countdown thread to go away.
        long tickers = threads(PW_TouristBindByPhoneActivity.class.getName());
        // The screen is built by hand from the intent the confirm screen started, which lets the
        // test drive its lifecycle and destroy it at the end.
        ActivityController<PW_TouristBindByPhoneActivity> screen = Robolectric.buildActivity(
                PW_TouristBindByPhoneActivity.class, started(PW_TouristBindByPhoneActivity.class)).setup();
        PW_TouristBindByPhoneActivity b = screen.get();
        assertFinishing(confirm);
        // Validation runs phone, then password length, then the four-digit code, with one toast
        // per missing field.
        click(b, R.id.pw_bind_Btn);
        toast("请输入有效的手机号");
        type(b, R.id.pw_bind_phone_edit, "13900139000");
        click(b, R.id.pw_bind_Btn);
        toast("请输入8到18位有效字符");
        type(b, R.id.pw_bind_PW_edit, "pw123456");
        click(b, R.id.pw_bind_Btn);
        toast("请输入四位有效验证码");
        // Requesting a code sends getSmsCode with action bind.
        click(b, R.id.pw_bind_code_btn);
        assertEquals("bind", request("account/getSmsCode").get("action"));
        toast("验证码已发送");
        type(b, R.id.pw_bind_smsCode_edit, "1234");
        click(b, R.id.pw_bind_Btn);
        event("login " + id("a1b2c3d4e5f60718"));
        Map<String, String> q = request("account/touristBindPhone");
        assertEquals(token, q.get("token"));
        assertEquals("13900139000", q.get("phone"));
        assertFinishing(b);
        // Destroying the screen must stop the countdown; the thread count returning to its earlier
        // value shows that it did.
        screen.pause().stop().destroy();
        waitFor(() -> threads(PW_TouristBindByPhoneActivity.class.getName()) == tickers, "the countdown's thread to end");
    }

    @Test
    public void touristWithoutPhoneConfirmsTheBindScreenThenPlays() throws Exception {
        init();
        // With bind_phone set and no status action, the tourist still sees the bind screen, but
        // its confirm button just completes the login.
        server.user("a1b2c3d4e5f60718").put("bind_phone", 1);
        main.loginSDK(cb, cb);
        click(open(PW_LoginActivity.class), R.id.pw_tourist_button);
        PW_TouristBindActivity confirm = open(PW_TouristBindActivity.class);
        assertTrue(cb.events.isEmpty());
        click(confirm, R.id.pw_confirm_btn);
        event("login " + id("a1b2c3d4e5f60718"));
        assertFinishing(confirm);
    }

    @Test
    public void periodicCheckShowsTipsWhoseOkLogsOut() throws Exception {
        server.init.put("indulge", 1);
        init();
        login("carol");
        event("login " + id("carol"));
        // The user becomes blocked after logging in. tick runs the periodic check, which must
        // start the content tips with type 1 and the server's text.
        server.user("carol").put("indulgence_is_login", 0).put("indulgence", "今日游戏时间已用完");
        tick();
        Intent i = started(PW_TipsContentActivity.class);
        assertEquals(1, i.getIntExtra("type", 0));
        PW_TipsContentActivity t = Robolectric.buildActivity(PW_TipsContentActivity.class, i).setup().get();
        assertEquals("今日游戏时间已用完", ((TextView) t.findViewById(R.id.pw_tips_content)).getText().toString());
        // OK on these tips logs out, so the game hears logout and loginGameSuccess drops.
        click(t, R.id.pw_tips_ok_btn);
        event("logout");
        assertFinishing(t);
        assertFalse(main.loginGameSuccess);
    }

    @Test
    public void logoutCallsBackAndHidesTheOverlays() throws Exception {
        // open_float_view and marquee make both overlays appear after login; they appear later,
        // hence the wait.
        server.init.put("open_float_view", 1).put("marquee", "公告");
        init();
        login("dave");
        event("login " + id("dave"));
        String token = main.getPwUserInfo().token;
        View floatView = game.findViewById(R.id.pw_float_view);
        View marquee = game.findViewById(R.id.pw_marquee_view11);
        waitFor(() -> floatView.getVisibility() == View.VISIBLE && marquee.getVisibility() == View.VISIBLE, "overlays");
        View marqueeClose = game.findViewById(R.id.pw_close_marquee_btn);
        assertTrue(marqueeClose.isShown());
        // logoutSDK must send the session token to account/logout, hide both overlays, turn off
        // auto-login and drop the stored user.
        main.logoutSDK(cb);
        event("logout");
        assertEquals(token, request("account/logout").get("token"));
        assertEquals(View.GONE, floatView.getVisibility());
        assertEquals(View.GONE, marquee.getVisibility());
        assertFalse(marqueeClose.isShown());
        assertFalse(prefs().getBoolean("auto_login", true));
        assertNull(main.getPwUserInfo());

        // The second round uses the no-argument logout, which must reach the same recorder
        // registered earlier, so two logout events accumulate.
        login("dave");
        waitFor(() -> main.loginGameSuccess, "second login");
        main.logout();
        waitFor(() -> cb.events.stream().filter("logout"::equals).count() == 2, "second logout");
    }
}
