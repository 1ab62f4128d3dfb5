/*
 * Upgrades a guest account by binding a phone number, then reloads the user profile and completes
 * the login flow through PW_MainService. startBind posts the device id, phone, password, code and
 * current token; on err 200 it calls confirmBind and then refreshUserInfo. refreshUserInfo fetches
 * the profile, stores it and calls checkLoginSuccess, and on any failure calls
 * PW_MainService.login unless loginGameSuccess is already set. The two start methods open the bind
 * screens with the Context captured when the singleton was first created.
 */
package com.selvodex.pwsdk.service;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.selvodex.pwsdk.bind.PW_TouristBindActivity;
import com.selvodex.pwsdk.bind.PW_TouristBindByPhoneActivity;
import com.selvodex.pwsdk.bind.PW_TouristBindInterface;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 游客绑定系统
 *
 */
public class PW_TouristBindService {
	private static final String TAG = "PW_TouristBindService";
    //单例调用
    private static PW_TouristBindService _instance;
    //主服务地址
    private String mainUrl;
	//游戏上下文
	private Context mContext;
    
	/** 获取单例 */
    public static PW_TouristBindService getInstance(){
        if(_instance==null){
            _instance = new PW_TouristBindService();
            // Both the address and the Context are read once from PW_MainService, so it must be
            // set up before first use, and the static instance keeps that Context for as long as
            // it lives.
            _instance.mainUrl = PW_MainService.getInstance().mainUrl;
            _instance.mContext = PW_MainService.getInstance().getContext();
        }
        return _instance;
    }
    
    //开始绑定
    public void startBind(String password,String phone,String code,final PW_TouristBindInterface pwTouristBindInterface) {
    	// Only delegates; every failure is reported by toast, and pwTouristBindInterface hears
    	// only about success.
    	sendBind(password, phone, code, pwTouristBindInterface);
    }
    
    //发送绑定
	private void sendBind(String password,String phone,String code,final PW_TouristBindInterface pwTouristBindInterface) {
    	OkHttpClient client = new OkHttpClient();
        Map<String,String> params = new HashMap<>();
        params.put("udid", PW_MainService.getInstance().getDeviceUUID());
        params.put("password", password);
        params.put("phone", phone);
        params.put("code", code);
        // If getPwUserInfo returns null, getToken throws NullPointerException on the caller's
        // thread before any request is queued.
        params.put("token", PW_MainService.getInstance().getPwUserInfo().getToken());
        Request request = new Request.Builder()
                .url(mainUrl + "account/touristBindPhone")
                .post(PW_Util.getRequestBody(params))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
            	PW_MainService.getInstance().showToastMessage("绑定请求失败");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // An unreadable answer shows the same toast as a network failure.
                try{
                    String resultStr = response.body().string();
                    PW_Util.printMsg(TAG, "bind success ::" + resultStr);
                    JSONObject resultObject = new JSONObject(resultStr);
                    int err = resultObject.getInt("err");
                    if(err==200){
                    	//绑定成功后回调函数返回绑定成功，并刷新用户信息
                    	pwTouristBindInterface.confirmBind();
                    	refreshUserInfo();
                    }else {
                        String msg = resultObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage(msg);
                    }
                }catch (Exception e){
                    PW_MainService.getInstance().showToastMessage("绑定请求失败");
                }
            }
        });
	}
	
	//刷新用户信息
	public void refreshUserInfo(){
		OkHttpClient client = new OkHttpClient();
        // The parameter map is empty, so the body gets no fields from this method.
        HashMap<String,String> params = new HashMap<>();
        Request request = new Request.Builder()
                .url(mainUrl + "account/getIndulgence")
                .post(PW_Util.getRequestBody(params))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
            	//刷新失败，进入游戏
            	if(!PW_MainService.getInstance().loginGameSuccess){
    				PW_MainService.getInstance().login();
    			}
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try{
                    String resultStr = response.body().string();
                    PW_Util.printMsg(TAG, "refresh success ::" + resultStr);
                    JSONObject resultObject = new JSONObject(resultStr);
                    int err = resultObject.getInt("err");
                    if(err==200){
                        // The profile is read from the c object of the response and mapped onto
                        // PW_UserInfo by Gson field names; a missing c throws and takes the catch
                        // fallback.
                        String dataStr = resultObject.getJSONObject("c").toString();
                        PW_UserInfo pwUserInfo = new Gson().fromJson(dataStr,PW_UserInfo.class);
                        PW_MainService.getInstance().setPwUserInfo(pwUserInfo);
                        //判定登录成功
                        PW_MainService.getInstance().checkLoginSuccess();
                    }else{
                        String msg = resultObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage(msg);
                    	//信息刷新失败，进入游戏
                    	if(!PW_MainService.getInstance().loginGameSuccess){
            				PW_MainService.getInstance().login();
            			}
                    }
                }catch (Exception e){
            		//信息刷新失败，进入游戏
                	if(!PW_MainService.getInstance().loginGameSuccess){
        				PW_MainService.getInstance().login();
        			}
                }
            }
        });
	}
	
	//开始游客绑定界面
	public void startOpenActivity(){
		// The guest bind screen is skipped once loginGameSuccess is true; startBindActivity has no
		// such check.
		if(PW_MainService.getInstance().loginGameSuccess){
			//已经登录成功，则不显示绑定界面
			return;
		}
		
		Intent intent = new Intent(mContext,PW_TouristBindActivity.class);
        mContext.startActivity(intent);
	}
	
	//开始绑定手机界面
	public void startBindActivity(){
		Intent intent = new Intent(mContext,PW_TouristBindByPhoneActivity.class);
        mContext.startActivity(intent);
	}

}
