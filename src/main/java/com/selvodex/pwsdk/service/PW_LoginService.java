/*
 * Performs account login as a lazily created singleton that posts credentials to mainUrl +
 * "account/login" with OkHttp. A busy flag blocks overlapping requests. Results reach the caller's
 * PW_LoginInterface from OkHttp's callback thread. On success the user info is handed to
 * PW_MainService and, for non-tourist logins, the credentials are stored in "pw_sdk_info" with
 * auto_login set. Every failure path clears auto_login.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bytedance.applog.GameReportHelper;
import com.google.gson.Gson;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;
import com.selvodex.pwsdk.wait.PW_LoadingDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PW_LoginService {

    private static PW_LoginService _instance;
    private String mainUrl;
    private boolean isLogining;

    private String username;
    private String password;
    private String loginType;

    private PW_LoginInterface pwLoginInterface;

    /**
     * The base URL is copied from PW_MainService only when the instance is first created, so later
     * changes to mainUrl are not seen here.
     */
    public static PW_LoginService getInstance() {
        if (_instance == null) {
            _instance = new PW_LoginService();
            _instance.mainUrl = PW_MainService.getInstance().mainUrl;
        }
        return _instance;
    }

    /**
     * The callback is stored before the busy check. A second call while a request is in flight
     * therefore replaces the listener that the pending response will report to, but sends nothing.
     */
    public void loginAction(final String loginType, final String username, final String password, final PW_LoginInterface pwLoginInterface, Activity currentAct) {

        this.pwLoginInterface = pwLoginInterface;

        if (isLogining) return;

        // Tourist logins are refused with a toast when PW_MainService disallows them, and no
        // request is made.
        if (loginType.equals("tourist") && !(PW_MainService.getInstance().isCanTouristLogin)) {
            PW_MainService.getInstance().showToastMessage("游客登录暂未开放");
            return;
        }

        this.username = username;
        this.password = password;
        this.loginType = loginType;
        isLogining = true;

        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("username", username);
        // The username value is sent under both "username" and "code".
        paramsMap.put("code", username);
        paramsMap.put("password", password);
        paramsMap.put("login_type", loginType);
        RequestBody requestBody = PW_Util.getRequestBody(paramsMap);
        Request request = new Request.Builder()
                .url(mainUrl + "account/login")
                .post(requestBody)
                .build();
        Call call = okHttpClient.newCall(request);

        // The loading dialog is optional; a null activity means a silent login, and dismiss is
        // still called in the callbacks.
        if (currentAct != null) {
            PW_LoadingDialog.show(currentAct);
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cancelAutoLogin();
                PW_LoadingDialog.dismiss();
                PW_Util.printMsg("PW_LoginService", "登录失败");
                isLogining = false;
                if (PW_LoginService.this.pwLoginInterface != null) {
                    PW_LoginService.this.pwLoginInterface.loginFail("登录失败");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                PW_LoadingDialog.dismiss();
                // The busy flag is reset before parsing, so even a malformed reply frees the
                // service for a new attempt.
                isLogining = false;
                String result = "";
                try {
                    result = response.body().string();
                    PW_Util.printMsg("PW_LoginService", "登录请求成功");

                    JSONObject json = new JSONObject(result);
                    int errId = json.getInt("err");

                    // An "err" of 200 marks success, and the user data is read from the "c"
                    // object.
                    if (errId == 200) {
                        String userJson = json.getJSONObject("c").toString();

                        //判断游客是否绑定手机号
                        if(json.getJSONObject("c").has("bind_phone") && loginType.equals("tourist")){
                            // bind_phone is taken from the reply only for tourist logins that
                            // include it; every other successful login resets it to 0.
                            PW_MainService.getInstance().bind_phone = json.getJSONObject("c").getInt("bind_phone");
                        }else{
                            PW_MainService.getInstance().bind_phone = 0;
                        }

                        PW_UserInfo pwUserInfo = new Gson().fromJson(userJson, PW_UserInfo.class);
                        if (pwUserInfo == null) {
                            //登录失败
                            cancelAutoLogin();
                            if (PW_LoginService.this.pwLoginInterface != null) {
                                PW_LoginService.this.pwLoginInterface.loginFail("登录失败,空用户");
                            }
                        } else {
                            //登录成功
                            PW_MainService.getInstance().setPwUserInfo(pwUserInfo);
                            // The first-login register event is sent only when the server flags
                            // first_login == 1 and the Toutiao integration is active.
                            if(pwUserInfo.first_login == 1 && PW_MainService.getInstance().isToutiaoSDK()){
                                PW_Util.printMsg("玩家首次登录");
                                GameReportHelper.onEventRegister(loginType,true);
                            }

                            // Notifying PW_MainService and saving credentials happen only when a
                            // callback is set, so a login without a listener keeps the user info
                            // but saves nothing.
                            if (PW_LoginService.this.pwLoginInterface != null) {
                                PW_LoginService.this.pwLoginInterface.loginSuccess(pwUserInfo);
                                PW_MainService.getInstance().checkLoginSuccess();
                                saveUserInfo();
                            }
                        }

                    } else {
                        //失败
                        cancelAutoLogin();
                        String errStr = "";
                        try {
                            errStr = json.getString("msg");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Falls back to a default message when "msg" is missing or empty.
                        if (TextUtils.isEmpty(errStr)) errStr = "登录失败，空信息";
                        if (PW_LoginService.this.pwLoginInterface != null) {
                            PW_LoginService.this.pwLoginInterface.loginFail(errStr);
                        }
                    }

                } catch (Exception err) {
                    cancelAutoLogin();
                    if (PW_LoginService.this.pwLoginInterface != null) {
                        PW_LoginService.this.pwLoginInterface.loginFail("登录失败");
                    }
                }
            }

        });

    }

    private void cancelAutoLogin() {
        Context context = PW_MainService.getInstance().getContext();
        SharedPreferences sp = context.getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("auto_login", false);
        ed.commit();
    }

    /**
     * Tourist logins are never stored. For "wechat" the username field holds the WeChat code;
     * other types store username and password. The last put of last_login_type wins within one
     * editor, so the stored type is always loginType itself.
     */
    private void saveUserInfo() {
        if(loginType.equals("tourist")) return;

        SharedPreferences sp = PW_MainService.getInstance().getContext().getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        if(loginType.equals("wechat")){
            ed.putString("last_login_type", "wechat");
            ed.putString("last_login_weixin_code", username);
        }else{
            ed.putString("last_login_username", username);
            ed.putString("last_login_password", password);
            ed.putString("last_login_type", "normal");
        }
        ed.putBoolean("auto_login", true);
        ed.putString("last_login_type", loginType);
        ed.commit();
    }

    public String getLoginType(){
        return loginType;
    }
}
