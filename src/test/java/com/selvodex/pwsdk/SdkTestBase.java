/*
 * Gives each Robolectric test of the SDK one starting point: setUpSdk resets the shared
 * SdkServerStandIn, nulls the SDK's singleton fields and builds a plain Activity as the game, and
 * stopTimer waits until no request or PW_MainService thread is left. Helpers such as init and
 * login call the SDK's entry points, then poll with waitFor, which idles the main looper each
 * round so that what SDK threads post to the UI runs. Started screens are drained into a list, and
 * started claims them from it by class, in any order.
 */
package com.selvodex.pwsdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.selvodex.playwahlesdk.R;

import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_LogoutInterface;
import com.selvodex.pwsdk.login.PW_ShareInterface;
import com.selvodex.pwsdk.pay.PW_ConsumeInterface;
import com.selvodex.pwsdk.pay.PW_OrderInterface;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.sdkserver.SdkServerStandIn;

/** Shared by the SDK's tests: the server stand-in, a game Activity as host, waits and lookups. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * These are classes under com.selvodex.pwsdk whose static _instance field setUpSdk nulls, so
     * nothing held there carries over between tests. A name that doesn't exist, or a class that
     * lacks the field, makes setUpSdk throw.
     */
    protected static final String[] SINGLETONS = {"service.PW_MainService", "service.PW_LoginService",
            "service.PW_LogoutService", "service.PW_MarqueeService", "service.PW_PayService",
            "service.PW_RealNameService", "service.PW_TouristBindService", "service.PW_UserInfoService",
            "service.PW_RegisterService", "service.PW_PassWordService", "service.PW_WeiXinService",
            "service.PW_FloatViewController"};

    protected SdkServerStandIn server;
    protected Activity game;
    protected PW_MainService main;
    /** What the game's callbacks got, in order. */
    protected final Game cb = new Game();
    /**
     * Holds Intents taken from Robolectric's queue but not yet claimed. getNextStartedActivity
     * removes what it returns, so without this list an Intent seen while waiting for another class
     * would be lost.
     */
    private final List<Intent> starts = new ArrayList<>();

    @Before
    public void setUpSdk() throws Exception {
        server = SdkServerStandIn.start();
        server.reset();
        // Also nulls PW_MainService._context, a static that the loop above doesn't reach.
        for (String s : SINGLETONS) set(Class.forName("com.selvodex.pwsdk." + s), "_instance", null);
        set(PW_MainService.class, "_context", null);
        // Fixes ANDROID_ID on the Robolectric device, so every test reads the same value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        main = PW_MainService.getInstance();
    }

    @After
    public void stopTimer() {
        // main is null if setUpSdk failed early. A java.util.Timer left running keeps firing on
        // its own thread into later tests.
        Object timer = main == null ? null : get(main, "tipsTimer");
        if (timer != null) ((java.util.Timer) timer).cancel();
        // Requests and init retries still running would land in the next test.
        waitFor(() -> !running(REQUEST) && !running(PW_MainService.class.getName()), "background requests");
    }

    /**
     * OkHttp's class for an asynchronous call; a thread with it on its stack is running a request.
     */
    private static final String REQUEST = "okhttp3.internal.connection.RealCall$AsyncCall";

    /** Whether another thread is running code of a class whose name starts so. */
    private static boolean running(String classPrefix) {
        return threads(classPrefix) > 0;
    }

    /** How many other threads are running code of a class whose name starts so. */
    protected static long threads(String classPrefix) {
        // Counts each other thread once if any frame's class name starts with the prefix, so
        // nested classes match too: PW_MainService matches PW_MainService$1. A call still queued,
        // with no thread yet, isn't counted.
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(classPrefix))).count();
    }

    /** initSDK as a game calls it, until the init settings have arrived. */
    protected void init() {
        main.applicationInit(RuntimeEnvironment.getApplication());
        main.initSDK(game, 101, 202, "secret");
        // initFinish is set before the rest of the settings are applied on the request's thread
        waitFor(() -> (boolean) get(main, "initFinish") && !running(REQUEST), "init");
    }

    /** loginSDK, the manual screen, an account login: the login screen (finishing once logged in). */
    protected PW_LoginActivity login(String username) {
        // Committed at once, so this login goes through the manual screen even after an earlier
        // login() in the same test saved auto_login as on.
        prefs().edit().putBoolean("auto_login", false).commit();
        main.loginSDK(cb, cb);
        PW_LoginActivity a = open(PW_LoginActivity.class);
        type(a, R.id.pw_login_username, username);
        type(a, R.id.pw_login_password, "pw123456");
        click(a, R.id.pw_login_loginBtn);
        // The login thread saves the account (auto_login on) after the user info: wait for that too,
        // so that it can't turn auto-login back on under the next login() of the test.
        waitFor(() -> main.getPwUserInfo() != null && prefs().getBoolean("auto_login", false), "login of " + username);
        return a;
    }

    /** The user_id the stand-in gives this username. */
    protected String id(String username) {
        // user makes the account if the name is new, so this matches the id that login gets,
        // whether asked before or after it. reset doesn't clear the server's serial, so the id
        // varies between tests; compare with this, not with a fixed value.
        return server.user(username).optString("user_id");
    }

    /** What initSDK's timer sends at each period: the anti-addiction check. */
    protected void tick() {
        ((Handler) get(main, "handler")).sendEmptyMessage(0);
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pw_sdk_info", 0);
    }

    protected static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) if (i.msg.contains(part)) return true;
        return false;
    }

    /**
     * Each round runs what is queued on the main looper, checks done and sleeps 20 ms. If done is
     * still false after ten seconds, it fails with a message naming what. It uses wall-clock time
     * because the threads it waits for run in real time.
     */
    protected void waitFor(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Work that other threads post to the main looper runs only when the test thread idles
            // it here.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                // What a thread posted to the UI before it made the condition true runs too.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The Intent that started the next screen of this class (others started meanwhile are kept). */
    protected Intent started(Class<?> cls) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()),
                cls.getSimpleName());
    }

    protected Intent started(Predicate<Intent> match, String what) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = find(match)) != null, "start of " + what);
        // Claiming the Intent means a second call for the same class waits for a second start
        // instead of returning this one again.
        starts.remove(found[0]);
        return found[0];
    }

    /**
     * Checks once, without waiting or claiming, so the Intent stays in starts for a later
     * started(cls).
     */
    protected boolean wasStarted(Class<?> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) != null;
    }

    /**
     * Drains Robolectric's queue into starts, then returns the oldest unclaimed match, or null.
     */
    private Intent find(Predicate<Intent> match) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) starts.add(i);
        for (Intent s : starts) if (match.test(s)) return s;
        return null;
    }

    /** The screen the SDK started, built from its Intent and shown. */
    protected <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    protected void toast(String text) {
        waitFor(() -> ShadowToast.showedToast(text), "toast " + text);
    }

    /** The form fields of the latest request to the path, once there is one. */
    protected Map<String, String> request(String path) {
        // Any request recorded since reset counts, including one sent before this call; the newest
        // is returned.
        waitFor(() -> !server.requests(path).isEmpty(), "request " + path);
        List<Map<String, String>> r = server.requests(path);
        return r.get(r.size() - 1);
    }

    protected void event(String e) {
        waitFor(() -> cb.events.contains(e), "callback " + e + " in " + cb.events);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void assertFinishing(Activity a) {
        // Idling first lets a finish() posted to the main looper run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getClass().getSimpleName() + " still open", a.isFinishing());
    }

    /** The Intent the WeChat app sends back to a WXEntryActivity with this response. */
    protected Intent fromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        // Sends the response's Bundle through the WeChat SDK's MMessageActV2 to the entry class in
        // this package. send starts that Activity, so started(entry) finds its Intent.
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=wx_standin";
        args.bundle = b;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return started(entry);
    }

    protected static Object get(Object o, String name) {
        try {
            // Sees only fields declared by the object's own class, not inherited ones; reflection
            // failures become RuntimeException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver works only for a static field; for an instance field this throws
        // NullPointerException.
        f.set(null, value);
    }

    /** The game's side of the SDK's callbacks. */
    public static class Game implements PW_LoginInterface, PW_LogoutInterface, PW_PayInterface,
            PW_ShareInterface, PW_ConsumeInterface, PW_OrderInterface {
        /**
         * Holds one text per callback, keeping order and repeats. Being a CopyOnWriteArrayList, it
         * lets the test thread read while SDK threads add.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public volatile PW_UserInfo user;

        public void loginSuccess(PW_UserInfo u) {
            user = u;
            events.add("login " + u.user_id);
        }

        public void loginFail(String info) {
            events.add("loginFail " + info);
        }

        public void logoutSuccess() {
            events.add("logout");
        }

        public void cancelPay(String id) {
            events.add("cancelPay " + id);
        }

        public void checkPay(String id) {
            events.add("checkPay " + id);
        }

        public void shareSuccess() {
            events.add("share");
        }

        public void success() {
            events.add("consumed");
        }

        public void failed() {
            events.add("failed");
        }

        public void success(String orderId) {
            events.add("order " + orderId);
        }
    }
}
