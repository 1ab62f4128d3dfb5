/*
 * Builds the user-center web address from game, role and account ids plus the device id and token,
 * stores it where getUserCenterUrl returns it, and then opens PW_UserInfoActivity on the UI
 * thread. openUrl stores a ready-made address instead. upUserInfo posts role data to the
 * DataReporting/info endpoint and only logs the outcome.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Intent;

import com.selvodex.pwsdk.floatview.userinfo.PW_UserInfoActivity;
import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 游戏用户玩家用户中心
 *
 */
public class PW_UserInfoService {
    private static PW_UserInfoService _instance;
    //个人信息首页登陆地址
    private String userCenterMainUrl = "";
    //拼接生成后完整的个人信息地址
    private String userCenterUrl = "";

    /** 获取单例*/
    public static PW_UserInfoService getInstance(){
        if(_instance==null){
            _instance = new PW_UserInfoService();
            _instance.userCenterMainUrl = PW_MainService.getInstance().userCenterMainUrl;
        }
        return _instance;
    }

    /** 打开个人信息地址 输入：游戏包id,角色id,玩家PlaywhaleId*/
    public void openUserInfoUrl(String game_pack_id,int role_id,String account_id){
        //IMEI
        String imei_id = PW_MainService.getInstance().getDeviceUUID();
        //TOKEN
        String token = PW_MainService.getInstance().getPwUserInfo().getToken();
        // Values are concatenated without URL encoding and the text starts with game_pack_id=, so
        // the main URL must already end in a query separator; e.g. game_pack_id 7 and role_id 3
        // append game_pack_id=7&role_id=3&account_id=...
        userCenterUrl = userCenterMainUrl+"game_pack_id="+game_pack_id+"&role_id="+role_id+"&account_id="+account_id+"&imei_id="+imei_id+"&token="+token;

        // The address is stored before the activity is started, and the start is posted to the UI
        // thread because this method may be called from any thread.
        final Activity context = PW_MainService.getInstance().getActivity();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context,PW_UserInfoActivity.class);
                context.startActivity(intent);
            }
        });
    }
    
    /** 打开指定地址 */
    public void openUrl(String userCenterUrl){
        // Overwrites the address built by openUserInfoUrl, so whichever of the two ran last
        // decides what getUserCenterUrl returns.
        this.userCenterUrl = userCenterUrl;
    	final Activity context = PW_MainService.getInstance().getActivity();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context,PW_UserInfoActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /** 返回个人信息地址*/
    public String getUserCenterUrl(){
        return userCenterUrl;
    }


    /**输入玩家信息，上传数据*/
    public void upUserInfo(int sId,String uId,int uLv,int uVipLv,long cTime,String uName){
        try {
            // Only the name is URL-encoded, e.g. a space becomes +; UTF-8 is always supported, so
            // the catch does not run in practice and uName stays encoded.
            uName = URLEncoder.encode(uName,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient();
        Map<String,String> params = new HashMap<>();
        // Numbers become strings by concatenation with an empty string; cTime is sent as its
        // decimal long value.
        params.put("s_id", ""+sId);
        params.put("u_id", ""+uId);
        params.put("u_lv", ""+uLv);
        params.put("u_vip_lv", ""+uVipLv);
        params.put("c_time", ""+cTime);
        params.put("u_name", uName);
        Request request = new Request.Builder()
                .url(PW_MainService.getInstance().mainUrl + "DataReporting/info")
                .post(PW_Util.getRequestBody(params))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_Util.printMsg("PW_UserInfoService", "上传数据失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP response, whatever its status, is logged as success, and the body is
                // closed unread to release the connection.
                PW_Util.printMsg("PW_UserInfoService", "上传数据成功");
                response.close();
            }
        });
    }
}
