/*
 * Runs a game's SDK session: initialization against the server, device identifier collection,
 * login routing, logout and a periodic anti-addiction check. initSDK stores the host Activity in a
 * static context and starts the initialize request, allowing up to eleven attempts. It also asks
 * the identifier library for an OAID. A successful reply sets the register, anti-addiction and
 * WeChat switches, then opens login if the game already asked for it. login picks the auto or
 * manual login screen; checkLoginSuccess routes the user by server status before loginSuccess
 * hands the user to the game. A Timer posts to a Handler so the anti-addiction checks run on the
 * thread that called initSDK, and initSDK must run before any method that uses the context.
 */
package com.selvodex.pwsdk.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.google.gson.Gson;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.login.PW_LoginAutoActivity;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_LogoutInterface;
import com.selvodex.pwsdk.login.PW_ShareInterface;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.util.PW_CheckPermissionUtil;
import com.selvodex.pwsdk.util.PW_InitInfo;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * SDK主服务类
 */
public class PW_MainService {

    /**
     * Created lazily by getInstance. Every caller shares this one object, so all services see the
     * same flags, user and callbacks.
     */
    private static PW_MainService _instance;

    /**
     * Holds the Activity passed to initSDK and is null until then. getActivity casts it back, so
     * toast, dialog and login calls made before initSDK throw NullPointerException.
     */
    private static Context _context;

    private PW_MainService() {

    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static PW_MainService getInstance() {
        if (_instance == null) {
            _instance = new PW_MainService();
        }
        return _instance;
    }

    /**
     * Intended for Application startup. Any exception from the identifier library's entry call is
     * only printed, so the app keeps starting without it.
     */
    public void applicationInit(Application application) {
        try {
            JLibrary.InitEntry(application);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SDK初始化
     *
     * @param context 上下文
     */
    public void initSDK(Activity context, int game_id, int game_pack_id, String client_screct) {
        PW_MainService._context = context;
        // new Handler() binds to the calling thread's Looper, so initSDK must be called on a
        // Looper thread, normally the main one. Timer ticks carrying what 0 run checkIndulge on
        // that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) checkIndulge();
            }
        };
        // Assumes the activity is in the foreground until onPause says otherwise.
        curActivityActive = true;
        // A fresh Timer is needed because destroy cancels the old one, and a cancelled
        // java.util.Timer cannot take new tasks.
        tipsTimer = new Timer();

        this.game_id = game_id;
        this.game_pack_id = game_pack_id;
        this.client_screct = client_screct;
        // Resets the retry budget that startInitData counts against.
        failedTimes = 0;
        // Reads a cached OAID synchronously, so oaid may already be filled before the identifier
        // callback arrives.
        initOaidByPreferences();
        startInitData(false);
        // The callback can arrive before or after the init reply. Only after initFinish does it
        // resend via initAndOaid. An earlier value is just kept, and refreshInitInfo then sees
        // oaid as non-empty and skips polling.
        MdidSdkHelper.InitSdk(_context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                if (idSupplier == null) {
                    return;
                }
                if (idSupplier.isSupported()) {
                    oaid = idSupplier.getOAID();
                    Log.e("PW_MainService", "PWSDK获取到OAID:"+oaid);

                    if (initFinish) initAndOaid();
                }
            }
        });

        // The first tick comes after 60 seconds, then every delayPeriodTime ms (15 minutes by
        // default). The period is read here, so setDelayPeriodTime only matters if called before
        // initSDK.
        tipsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }, 60000, delayPeriodTime);

    }

    /**
     * 初始化数据的回调
     */
    private void startInitData(boolean isRetry) {
        // failedTimes counts attempts. With no login waiting, entries with counts 0 to 10 each
        // increment the count and fire a request, which is eleven requests in all. The entry that
        // finds 11 shows the toast and stops.
        if (failedTimes > 10) {
            showToastMessage("初始化失败");
            // With a login waiting, the final dialog cannot be cancelled; its only button ends the
            // process.
            if (needShowLoginActivity)
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                        builder.setTitle("提示");
                        builder.setMessage("初始化失败,请检测网络");
                        builder.setCancelable(false);
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });
                        builder.show();
                    }
                });
            return;
        }
        failedTimes++;
        // Once a login is waiting, the entry that raises the count to 7 stops retrying by itself.
        // From there, counts 7 through 11 each show this dialog, and the button calls
        // requestInitData directly. A failure after count 11 reaches the exit dialog above.
        if (needShowLoginActivity && failedTimes > 6) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    builder.setTitle("提示");
                    builder.setMessage("初始化失败,请重试");
                    builder.setCancelable(false);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestInitData();
                        }
                    });
                    builder.show();
                }
            });
            return;
        }
        // Automatic retries run on a new thread after a 200 ms pause. An interrupt only cuts the
        // pause short.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInitData();
            }
        }).start();
    }

    /**
     * 请求初始化数据
     */
    private void requestInitData() {
        // A new client is built per call, and the callbacks run on OkHttp's background thread. A
        // network failure always goes back through startInitData. A reply with err other than 200
        // causes neither success nor retry. An exception while reading or parsing retries only
        // while initialization has not finished.
        PW_Util.printMsg("PW_MainService", "SDK请求初始化数据");
        OkHttpClient client = new OkHttpClient();
        final Request.Builder builder = new Request.Builder();
        String url = mainUrl + "api/initialize";
        builder.url(url).post(PW_Util.getRequestBody(null));
        Request request = builder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_Util.printMsg("PW_MainService", "初始化onFailure");
                startInitData(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String resultString = response.body().string();
                    PW_Util.printMsg(resultString);
                    JSONObject dataJson = new JSONObject(resultString);
                    int err = dataJson.getInt("err");
                    // Only err 200 counts as success. The c object is mapped onto PW_InitInfo by
                    // Gson using field names.
                    if (err == 200) {
                        PW_Util.printMsg("PW_MainService", "SDK初始化成功");
                        Gson gson = new Gson();
                        initInfo = gson.fromJson(dataJson.getJSONObject("c").toString(), PW_InitInfo.class);
                        refreshInitInfo();
                    }
                } catch (Exception e) {
                    if (!initFinish) {
                        PW_Util.printMsg("PW_MainService", "初始化出错了！！！");
                        startInitData(false);
                    }
                }
            }
        });
    }

    /**
     * Runs on the HTTP callback thread after a successful reply. indulge and is_review must equal
     * exactly 1, while the register, tourist login and WeChat login switches are on for any
     * non-zero value, e.g. 2.
     */
    private void refreshInitInfo() {
        PW_WeiXinService.getInstance().init(initInfo.wechat_appid);
        isIndulge = initInfo.indulge == 1;
        isReview = initInfo.is_review == 1;
        openRegister = initInfo.open_register != 0;
        isCanTouristLogin = initInfo.open_tourist_login != 0;
        openWxLogin = initInfo.open_wx_login != 0;
        showMarquee = initInfo.marquee;
        marqueeUrl = initInfo.marquee_url;
        // The literal text null from the server counts as no URL, the same as an empty value.
        isMarqueeUrl = !TextUtils.isEmpty(marqueeUrl) && !marqueeUrl.equals("null");
        openRegister = initInfo.open_register != 0;
        // From this point on, an OAID callback sends initAndOaid itself.
        initFinish = true;
        PW_FloatViewController.getInstance().init(_context, initInfo.open_float_view == 1);
        PW_MarqueeService.getInstance().initMarquee(_context);

        // Analytics starts only when both the app id and the channel are present. toutiaoSDK then
        // gates the user id calls, the pay simulation and the logout cleanup in this class.
        if (!TextUtils.isEmpty(initInfo.toutiao_app_channel) && !TextUtils.isEmpty(initInfo.toutiao_app_id)) {
            InitConfig config = new InitConfig(initInfo.toutiao_app_id, initInfo.toutiao_app_channel);
            config.setUriConfig(0);
            config.setEnablePlay(true);
            // Analytics log lines are routed to PW_Util only if setDebug(true) was called before
            // this reply arrived.
            if (debug) config.setLogger((message, throwable) -> {
                PW_Util.printMsg(message);
            });
            config.setAutoStart(true);
            AppLog.init(_context, config);
            PW_Util.printMsg("头条初始化");
            toutiaoSDK = true;
        }

        // Neither the preferences nor the identifier callback produced an OAID yet, so polling
        // continues in the background.
        if (TextUtils.isEmpty(oaid)) delayInitOaid();

        // A login requested before initialization finished is replayed here once. The flag is
        // cleared first so that login does not loop back into initialization.
        if (needShowLoginActivity) {
            needShowLoginActivity = false;
            PW_Util.printMsg("PW_MainService", "初始化完成，需要主动调登录界面");
            login();
        } else {
            PW_Util.printMsg("PW_MainService", "初始化完成，不需要主动调登录界面");
        }
    }

    /*上一次数据库查询oaid的次数*/
    private int queryOaidTimes;

    /**
     * 读取本地和设备上存在的oaid
     */
    private boolean initOaidByPreferences() {
        // Scans the applog_stats preferences for a key whose lowercase form contains both oaid and
        // success. With several matches, the last one in the map's iteration order wins. The value
        // is parsed as JSON, preferring its oaid field and falling back to id. Any read or parse
        // error is swallowed and yields false.
        try {
            // items 是存放了所有key/value的集合
            SharedPreferences sharedPreferences = _context.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
            Map<String, ?> items = sharedPreferences.getAll();
            // 查找同时包含oaid和success的key
            Set<String> keys = items.keySet();
            String itemsKey = "";
            for (String key : keys) {
                String itemKey = key.toLowerCase();
                if (itemKey.contains("oaid") && itemKey.contains("success"))
                    itemsKey = key;
            }
            //获取数据
            String itemsValue = sharedPreferences.getString(itemsKey, "");
            if (TextUtils.isEmpty(itemsValue)) return false;
            JSONObject json = new JSONObject(itemsValue);
            if (json.has("oaid")) oaid = json.getString("oaid");
            else if (json.has("id")) oaid = json.getString("id");
            return !TextUtils.isEmpty(oaid);
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * 延迟去获取oaid
     */
    private void delayInitOaid() {
        // Allows six polls in total: calls with queryOaidTimes 0 to 5 each start a check 500 ms
        // later, and the seventh call returns at once. Neither initSDK nor destroy resets the
        // counter.
        if (queryOaidTimes > 5) return;
        queryOaidTimes++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    // If the identifier callback filled oaid meanwhile, it has already sent
                    // initAndOaid, because polling starts only after initFinish. This branch just
                    // recurses and uses up the remaining polls.
                    if (!TextUtils.isEmpty(oaid)) {
                        delayInitOaid();
                        return;
                    }
                    if (!initOaidByPreferences()) {
                        delayInitOaid();
                        return;
                    }
                    PW_Util.printMsg("配置文件中查询到oaid=" + oaid);
                    initAndOaid();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    delayInitOaid();
                }
            }
        }).start();
    }

    /**
     * 请求初始化数据
     */
    private void initAndOaid() {
        // Sends the same initialize POST again once an OAID is known after the first reply. The
        // reply is closed unread and failures are ignored, so no field changes here.
        PW_Util.printMsg("PW_MainService", "SDK请求oaid初始化数据");
        OkHttpClient client = new OkHttpClient();
        final Request.Builder builder = new Request.Builder();
        String url = mainUrl + "api/initialize";
        builder.url(url).post(PW_Util.getRequestBody(null));
        Request request = builder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * 防沉迷检测
     */
    private void checkIndulge() {
        // Reached from the timer through the handler. It does nothing unless the game login
        // succeeded, the activity is in the foreground (tracked by onPause/onResume) and the
        // server enabled anti-addiction.
        if (!loginGameSuccess || !curActivityActive || !isIndulge) return;
        PW_RealNameService.getInstance().checkGameStatus();
    }

    /**
     * 启动登录界面
     */
    public void loginSDK(PW_LoginInterface loginCallback, PW_LogoutInterface logoutCallback) {
        // Both callbacks are stored before login so that loginSuccess and logoutSuccess can reach
        // them. A second call replaces both.
        this.logoutCallback = logoutCallback;
        this.loginCallback = loginCallback;
        login();
    }

    public void login() {
        // Before initialization finishes, login only records the request and restarts the retry
        // budget. refreshInitInfo calls login again after a successful reply.
        if (!initFinish) {
            needShowLoginActivity = true;
            failedTimes = 0;
            PW_Util.printMsg("PW_MainService", "登录界面没有调起，因为还没初始化完成");
            startInitData(false);
            return;
        }
        PW_Util.printMsg("PW_MainService", "准备调起登录界面");
        // Clears any previous session and hides the overlays; loginSuccess shows them again.
        loginGameSuccess = false;
        pwUserInfo = null;
        bind_phone = 0;
        PW_FloatViewController.getInstance().hideFloatView();
        PW_MarqueeService.getInstance().closeMarquee();
        SharedPreferences sharedPreferences = _context.getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        boolean autoLogin = sharedPreferences.getBoolean("auto_login", false);
        String lastLoginUserName = sharedPreferences.getString("last_login_username", "");
        String lastLoginWeiXinCode = sharedPreferences.getString("last_login_weixin_code", "");
        String lastLoginType = sharedPreferences.getString("last_login_type", "");
        // Auto login needs auto_login plus a saved credential matching the saved type: a username
        // for normal or a WeChat code for wechat. Example: auto_login true with type wechat and an
        // empty code opens the manual screen.
        if (autoLogin && (
                (!TextUtils.isEmpty(lastLoginUserName) && lastLoginType.equals("normal")) ||
                        (!TextUtils.isEmpty(lastLoginWeiXinCode) && lastLoginType.equals("wechat")))) {
            PW_Util.printMsg("PW_MainService", "准备调起自动登录界面");
            // Screens are started on the UI thread because login can be reached from the HTTP
            // callback thread through refreshInitInfo.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PW_Util.printMsg("PW_MainService", "Intent PW_LoginAutoActivity");
                    canLoginStatusCallback = true;
                    Intent intent = new Intent(_context, PW_LoginAutoActivity.class);
                    _context.startActivity(intent);
                }
            });
        } else {
            PW_Util.printMsg("PW_MainService", "准备调起手动登录界面");
            // On the manual path this flag is false, so checkLoginSuccess returns at once. The
            // auto path sets it to true inside its runnable.
            canLoginStatusCallback = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PW_Util.printMsg("PW_MainService", "Intent PW_LoginActivity");
                    Intent intent = new Intent(_context, PW_LoginActivity.class);
                    _context.startActivity(intent);
                }
            });
        }
    }

    /**
     * 靠后台判断各种条件(防沉迷等)
     */
    public void checkLoginSuccess() {
        // Continues only for a pending, not yet completed login that has user info. With
        // anti-addiction off, login completes directly. Otherwise login_status_action picks the
        // step: 2 opens the real-name hint and toasts the server text when indulgence_is_login is
        // 0; 3 opens real-name verification; 4 opens tourist binding; any other value completes
        // login.
        if (!canLoginStatusCallback) return;
        if (loginGameSuccess) return;
        if (pwUserInfo == null) return;
        if (!isIndulge) {
            loginSuccess();
            return;
        }
        if (pwUserInfo.login_status_action == 2) {
            PW_RealNameService.getInstance().startHintActivity();
            if (pwUserInfo.indulgence_is_login == 0)
                showToastMessage(pwUserInfo.indulgence);
        } else if (pwUserInfo.login_status_action == 3) {
            PW_RealNameService.getInstance().startOpenActivity();
        } else if (pwUserInfo.login_status_action == 4) {
            PW_TouristBindService.getInstance().startOpenActivity();
        } else {
            loginSuccess();
        }
    }

    /**
     * 正儿八经SDK登录成功
     */
    public void loginSuccess() {
        // When bind_phone is 1 and anti-addiction is off, the user goes to tourist binding once
        // and the flag is cleared, so the next call completes login. Completing sets
        // loginGameSuccess, which also enables checkIndulge. It then tags analytics, reports a
        // login event, shows the overlays and calls the game callback.
        if (pwUserInfo == null) return;
        if (bind_phone == 1 && !isIndulge) {
            bind_phone = 0;
            PW_TouristBindService.getInstance().startOpenActivity();
            return;
        }
        loginGameSuccess = true;

        if (toutiaoSDK)
            AppLog.setUserUniqueID(pwUserInfo.user_id);
        GameReportHelper.onEventLogin("", true);

        PW_FloatViewController.getInstance().showFloatView();
        PW_MarqueeService.getInstance().openMarquee();
        if (loginCallback != null && pwUserInfo != null) {
            loginCallback.loginSuccess(pwUserInfo);
        }
    }

    /**
     * 游戏里面注销
     */
    public void logout() {
        // Clearing the flag first stops the periodic check before PW_LogoutService runs.
        loginGameSuccess = false;
        PW_LogoutService.getInstance().logoutAction();
    }

    /**
     * 外部SDK注销
     */
    public void logoutSDK(PW_LogoutInterface logoutCallback) {
        // A null argument keeps the callback set by loginSDK; a non-null one replaces it.
        if (logoutCallback != null) {
            this.logoutCallback = logoutCallback;
        }
        loginGameSuccess = false;
        PW_LogoutService.getInstance().logoutAction();
    }

    /**
     * 注销成功
     */
    public void logoutSuccess() {
        // Clears the analytics user id and the overlays even when no logout callback is set.
        if (toutiaoSDK) AppLog.setUserUniqueID(null);
        PW_FloatViewController.getInstance().hideFloatView();
        PW_MarqueeService.getInstance().closeMarquee();
        if (logoutCallback != null) {
            logoutCallback.logoutSuccess();
        }
    }

    public void pay(String cpOrderNo, int amount, String productName, String productDesc, int productCount, String productId, String extra, String callBackUrl, String roleId, String serverId) {
        // Passes every argument unchanged to PW_PayService.
        PW_PayService.getInstance().pay(cpOrderNo, amount, productName, productDesc, productCount, productId, extra, callBackUrl, roleId, serverId);
    }

    /**
     * 自己写的弹出操作
     */
    public void showToastMessage(final String message) {

        // Posting to the UI thread lets network and timer threads call this. It needs initSDK
        // first, since getActivity casts the stored context.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * 上报角色信息
     *
     * @param server_id   角色服务器ID
     * @param role_name   角色名
     * @param role_lv     角色等级
     * @param vip_lv      VIP等级
     * @param create_time 角色创建时间 传入：时间戳
     * @param server_name 服务器名字
     */
    public void upperUserInfo(int server_id, String role_name, int role_lv, int vip_lv, long create_time, String server_name) {
        // Besides uploading role data, it reports the role level to the analytics helper as a
        // level update.
        PW_UserInfoService.getInstance().upUserInfo(server_id, role_name, role_lv, vip_lv, create_time, server_name);
        GameReportHelper.onEventUpdateLevel(role_lv);
    }

    public boolean isOpenRegister() {
        return openRegister;
    }

    public String getShowMarquee() {
        return showMarquee;
    }

    public boolean judgeMarqueeUrl() {
        return isMarqueeUrl;
    }

    public String getMarqueeUrl() {
        return marqueeUrl;
    }

    /**
     * 缓存设备IMEI(API >= 29 缓存为空)，始终返回空字符串
     */
    public String getDeviceIMEI() {
        // Reads the id at most once and caches it. From Android 10 (Q) on, or without
        // READ_PHONE_STATE, the cached value is empty.
        if (imei == null) {
            TelephonyManager tm = ((TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) imei = "";
            else {
                if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    imei = "";
                } else {
                    imei = tm.getDeviceId();
                }
            }
        }
        return "";
    }

    /**
     * 获取android_id，无效时使用随机uuid
     */
    public String getDeviceUUID() {
        // Cached after the first lookup. One fixed value is rejected and replaced by a random
        // UUID, which is not stored, so it differs on each process start. A null result caches
        // null, so the next call queries again.
        if (android_id == null) {
            String androidId = Settings.Secure.getString(_context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!"9774d56d682e549c".equals(androidId)) {
                android_id = androidId;
            } else {
                android_id = UUID.randomUUID().toString();
            }
        }
        return android_id;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * 对数据进行md5加密
     */
    public static String md5(String string) {
        // Null or empty input returns an empty string. The text is encoded with the platform
        // default charset. Each digest byte is masked with 0xff and written as two lowercase hex
        // digits, e.g. -1 becomes ff and 10 becomes a, padded to 0a, giving 32 characters.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 微信登录
     */
    public void loginWeiXin(String code) {
        PW_WeiXinService.getInstance().loginWeiXin(code);
    }

    /**
     * The analytics pay simulation runs before the switch check, so it happens even when sharing
     * is closed. Sharing itself follows the WeChat login switch from the init reply.
     */
    public void shareWeiXin(String shareType, String shareUrl, String imgurl, PW_ShareInterface shareInterface) {
        if (toutiaoSDK) PW_PayService.getInstance().simulationToutiaoPay();
        if (!openWxLogin) {
            showToastMessage("暂未开放分享");
            return;
        }
        PW_WeiXinService.getInstance().shareWeiXin(shareType, shareUrl, imgurl, shareInterface);
    }

    /**
     * Same rules as the four-argument overload, without a URL or image.
     */
    public void shareWeiXin(String shareType, PW_ShareInterface shareInterface) {
        if (toutiaoSDK) PW_PayService.getInstance().simulationToutiaoPay();
        if (!openWxLogin) {
            showToastMessage("暂未开放分享");
            return;
        }
        PW_WeiXinService.getInstance().shareWeiXin(shareType, shareInterface);
    }

    public void sharedSuccessWeiXin() {
        PW_WeiXinService.getInstance().sharedSuccessWeiXin();
    }

    public void handleIntentWeiXin(Intent intent, IWXAPIEventHandler handler) {
        // The WeChat API object comes from PW_WeiXinService, which refreshInitInfo initializes
        // with the server's app id.
        PW_WeiXinService.getInstance().getWeiXinApi().handleIntent(intent, handler);
    }

    /**
     * 设置支付回调
     */
    public void setPayCallback(PW_PayInterface payCallback) {
        PW_PayService.getInstance().setPayCallback(payCallback);
    }

    public PW_UserInfo getPwUserInfo() {
        return this.pwUserInfo;
    }

    public void setPwUserInfo(PW_UserInfo pwUserInfo) {
        this.pwUserInfo = pwUserInfo;
    }

    public Activity getActivity() {
        // Returns null before initSDK.
        return (Activity) _context;
    }

    public void setDelayPeriodTime(long delayPeriodTime) {
        // Takes seconds and stores milliseconds, e.g. 600 becomes 600000. Only a later initSDK
        // picks it up.
        this.delayPeriodTime = delayPeriodTime * 1000;
    }

    public void destroy() {
        // Must follow initSDK, since tipsTimer is null before it. Clearing initFinish makes the
        // next login restart initialization, and a new initSDK is needed to schedule checks again.
        tipsTimer.cancel();
        initFinish = false;
        failedTimes = 0;
        pwUserInfo = null;
        PW_WeiXinService.getInstance().destroy();
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isOpenWxLogin() {
        return openWxLogin;
    }

    public boolean isToutiaoSDK() {
        return toutiaoSDK;
    }

    public void onPause() {
        // Besides gating checkIndulge, it forwards the pause to analytics.
        curActivityActive = false;
        AppLog.onPause(_context);
    }

    public void onResume() {
        curActivityActive = true;
        AppLog.onResume(_context);
    }

    private boolean curActivityActive;
    /**
     * Set only by a successful init reply and cleared by destroy. It decides whether login opens a
     * screen or waits for initialization.
     */
    private boolean initFinish;
    /**
     * Marks a login requested before initialization finished. While set, retries beyond six wait
     * for the user's dialog button.
     */
    private boolean needShowLoginActivity;
    private PW_LoginInterface loginCallback;
    private PW_LogoutInterface logoutCallback;
    private PW_InitInfo initInfo;
    private PW_UserInfo pwUserInfo;
    private PW_CheckPermissionUtil pw_checkPermissionUtil;
    /**
     * Base address for the initialize endpoint used by requestInitData and initAndOaid.
     */
    public final String mainUrl = "https://sdkserver-v2.vendor.example/";
    public final String userCenterMainUrl = "https://sdkadmin.vendor.example/Public/sdk_account?";
    public final String payMainUrl = "https://sdkadmin.vendor.example/Public/pay?";
    private boolean openRegister = false;
    public boolean isCanTouristLogin = false;
    public boolean isIndulge = false;
    public boolean isReview = false;
    private boolean openWxLogin = false;
    private String showMarquee = "";
    private String marqueeUrl;
    private boolean isMarqueeUrl;
    private boolean toutiaoSDK = false;
    /**
     * A value of 1 sends loginSuccess to tourist binding once. login resets it to 0.
     */
    public int bind_phone = 0;
    private Handler handler;
    /**
     * Counts initialize attempts. initSDK, login before initialization and destroy reset it to 0.
     */
    private int failedTimes;
    private Timer tipsTimer;   //定时任务
    private boolean debug = false;
    public int game_id;
    public int game_pack_id;
    public String client_screct;
    /**
     * Empty until found in the preferences or delivered by the identifier callback. Background
     * threads write it.
     */
    public String oaid = "";
    private String imei = null;
    private String android_id = null;
    /**
     * Set only by loginSuccess and cleared by login, logout and logoutSDK. checkIndulge and
     * checkLoginSuccess read it.
     */
    public boolean loginGameSuccess = false;
    public boolean canLoginStatusCallback = true;
    /**
     * Default anti-addiction period: 900000 ms is 15 minutes.
     */
    private long delayPeriodTime = 900000;
}
