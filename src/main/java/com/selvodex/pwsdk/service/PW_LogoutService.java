/*
 * Logs the current account out as a lazily created singleton. It first clears auto_login in
 * "pw_sdk_info", then posts an empty form to mainUrl + "account/logout". Local user state is
 * dropped only when the server answers err 200 and no new game login has succeeded in the
 * meantime. Failures are only logged.
 */
package com.selvodex.pwsdk.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvodex.pwsdk.util.PW_Util;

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

public class PW_LogoutService {

    private static PW_LogoutService _instance;
    private String mainUrl;
    private boolean isLogouting;

    public static PW_LogoutService getInstance() {
        if (_instance == null) {
            _instance = new PW_LogoutService();
            _instance.mainUrl = PW_MainService.getInstance().mainUrl;
        }
        return _instance;
    }

    /**
     * A logout already in flight makes further calls return at once. auto_login is cleared before
     * the request, so it stays off even if the request fails.
     */
    public void logoutAction() {

        if (isLogouting) return;

        Context currentContext = PW_MainService.getInstance().getContext();
        SharedPreferences sp = currentContext.getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("auto_login", false);//自动登录
        ed.commit();

        isLogouting = true;
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, String> paramsMap = new HashMap<String, String>();

        RequestBody requestBody = PW_Util.getRequestBody(paramsMap);
        Request request = new Request.Builder()
                .url(mainUrl + "account/logout")
                .post(requestBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_Util.printMsg("PW_MainService", "注销失败");
                // The flag is reset on both outcomes, so a failed logout can be retried.
                isLogouting = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isLogouting = false;
                String result = "";
                try {
                    result = response.body().string();
                    JSONObject json = new JSONObject(result);
                    int errId = json.getInt("err");
                    if (errId == 200) {
                        //成功

                        if(PW_MainService.getInstance().loginGameSuccess == false){
                            PW_MainService.getInstance().setPwUserInfo(null);
                            //清空
                            PW_MainService.getInstance().logoutSuccess();
                            PW_Util.printMsg("PW_LogoutService", "注销成功::" + result);
                        }else{
                            PW_Util.printMsg("PW_LogoutService", "注销成功前发起了新的登录");
                        }

                    } else {
                        //失败
                        PW_Util.printMsg("PW_LogoutService", "注销失败1");
                    }
                } catch (Exception err) {
                    PW_Util.printMsg("PW_LogoutService", "注销失败2");
                }
            }

        });
    }
}
