/*
 * Opens the real-name entry, play-time hint and generic tip screens, and calls the account backend
 * for identity checks and anti-addiction status. getInstance takes its context from PW_MainService
 * on first use, and every screen launches from that context. authenticationAct sends the name and
 * id number with the current user's id and token, then reports through the caller's interface and
 * refreshes user data after success. checkGameStatus shows the tip screen when the server returns
 * indulgence_is_login 0.
 */
package com.selvodex.pwsdk.service;

import android.content.Context;
import android.content.Intent;

import com.selvodex.pwsdk.realname.PW_RealNameActivity;
import com.selvodex.pwsdk.realname.PW_RealNameInterface;
import com.selvodex.pwsdk.realname.PW_TipsContentActivity;
import com.selvodex.pwsdk.realname.PW_TipsGameTimeActivity;
import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PW_RealNameService {
    private final String TAG = "PW_RealNameService";
    private static PW_RealNameService _instance;
    /**
     * Set once, inside the first getInstance call, and never replaced, so later calls keep
     * launching from that same context.
     */
    private Context _context;

    public static PW_RealNameService getInstance() {
        if (_instance == null) {
            _instance = new PW_RealNameService();
            _instance._context = PW_MainService.getInstance().getContext();
        }
        return _instance;
    }

    /**
     * 显示实名认证弹窗
     */
    public void startOpenActivity() {
        Intent intent = new Intent(_context, PW_RealNameActivity.class);
        _context.startActivity(intent);
    }

    /**
     * 显示防沉迷提示弹窗
     */
    public void startHintActivity() {
        Intent intent = new Intent(_context, PW_TipsGameTimeActivity.class);
        _context.startActivity(intent);
    }

    /**
     * 显示提示弹窗
     */
    public void startTipsActivity(String des,int type) {
        Intent intent = new Intent(_context, PW_TipsContentActivity.class);
        // The extras des and type carry the tip text and a mode number; checkGameStatus passes
        // type 1.
        intent.putExtra("des", des);
        intent.putExtra("type",type);
        _context.startActivity(intent);
    }

    /**
     * Public entry point that only forwards to startAuthentication with the same arguments.
     */
    public void authenticationAct(String fullName,String idCard,PW_RealNameInterface pwRealNameInterface) {
        startAuthentication(fullName,idCard,pwRealNameInterface);
    }

    private void startAuthentication(String fullname,String idcard,PW_RealNameInterface pwRealNameInterface) {
        OkHttpClient client = new OkHttpClient();

        Map<String, String> paramMap = new HashMap<>();
        // getPwUserInfo must be non-null here, since both user_id and token are read from it with
        // no check.
        paramMap.put("user_id", PW_MainService.getInstance().getPwUserInfo().user_id);
        paramMap.put("full_name", fullname);
        paramMap.put("idcard", idcard);
        paramMap.put("token", PW_MainService.getInstance().getPwUserInfo().token);

        Request request = new Request.Builder()
                .url("https://server.example/" + "account/realAuth")
                .post(PW_Util.getRequestBody(paramMap))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure or an unparsable body reports null, and a server rejection
                // passes its msg.
                pwRealNameInterface.sendFailure(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("err");
                    if (code == 200){
                        // sendSuccess runs on OkHttp's callback thread before the user data
                        // refresh starts, so the refreshed data may not be there yet when the
                        // interface is called.
                        pwRealNameInterface.sendSuccess();

                        // 刷新游戏内用户数据
                        PW_TouristBindService.getInstance().refreshUserInfo();
                    }else{
                        String msg = jsonObject.getString("msg");
                        pwRealNameInterface.sendFailure(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pwRealNameInterface.sendFailure(null);
                }
            }
        });
    }

    /**
     * 检查游戏内的防沉迷状态
     */
    public void checkGameStatus(){
        OkHttpClient client = new OkHttpClient();
        HashMap<String, String> paramMap = new HashMap<>();

        Request request = new Request.Builder()
                .url("https://server.example/" + "account/getIndulgenceStatus")
                .post(PW_Util.getRequestBody(paramMap))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                PW_Util.printMsg(res);
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("err");
                    if (code == 200){
                        // A non-200 err, a missing field or a network failure leaves the game
                        // unchanged, with no screen and no callback.
                        int indulgence_is_login = jsonObject.getJSONObject("c").getInt("indulgence_is_login");
                        //判断是否登录
                        if(indulgence_is_login == 0){
                            String indulgence = jsonObject.getJSONObject("c").getString("indulgence");
                            startTipsActivity(indulgence,1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


}
