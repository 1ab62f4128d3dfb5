/*
 * Sends phone-number registration and SMS code requests to the main server with OkHttp and reports
 * each outcome through the caller's callback interface. One lazily created instance copies the
 * main server address from PW_MainService on first use, so PW_MainService must already hold that
 * address. The isRegistering flag is shared by all three request methods: registerAction and
 * smsCodeAction return silently while it is set, and every response or failure path clears it
 * before calling back. Responses are JSON objects in which an err field equal to 200 means
 * success; otherwise the msg field goes to the fail callback, and any read or parse error falls
 * back to a fixed message.
 */
package com.selvodex.pwsdk.service;

import com.selvodex.pwsdk.register.PW_RegisterInterface;
import com.selvodex.pwsdk.register.PW_SmsCodeInterface;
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
 * 游戏用户注册系统
 *
 */
public class PW_RegisterService {
    //单例调用
    private static PW_RegisterService _instance;
    //主服务地址
    private String mainUrl;

    //账号 密码 验证码
    private String phone,password,code;
    //是否正在注册
    private boolean isRegistering;
    //注册回调
    private PW_RegisterInterface pwRegisterInterface;
    //验证码回调
    private PW_SmsCodeInterface pwSmsCodeInterface;

    /** 获取单例 */
    public static PW_RegisterService getInstance(){
        // Lazy creation with no locking; mainUrl is captured once here, so a later change to
        // PW_MainService.mainUrl does not reach this instance.
        if(_instance==null){
            _instance = new PW_RegisterService();
            _instance.mainUrl = PW_MainService.getInstance().mainUrl;
        }
        return _instance;
    }

    //注册账号方法 输入：账号、验证码、密码、回调接口
    public void registerAction(String phone,String code,String password,PW_RegisterInterface pwRegisterInterface){
        // The callback is stored before the busy check, so a call rejected because a request is in
        // flight still replaces the listener that the in-flight response will use.
        this.pwRegisterInterface = pwRegisterInterface;
        if(isRegistering)return;
        // When registration is closed only a toast is shown and the callback is never invoked on
        // this path.
        if(!PW_MainService.getInstance().isOpenRegister()){//判断是否开放注册
            PW_MainService.getInstance().showToastMessage("注册未开放");
            return;
        }

        //记录账号密码验证码
        this.phone = phone;
        // Kept so getPhone and getPassword return the values of the most recent attempt, even when
        // that attempt failed.
        this.password = password;
        this.code = code;
        // Set before the request is queued so that a second call during the network round trip is
        // ignored.
        isRegistering = true;

        // A new OkHttpClient is built for every request, and PW_Util.getRequestBody turns the
        // three form fields into the POST body.
        OkHttpClient client = new OkHttpClient();
        Map<String,String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("code", code);
        Request request = new Request.Builder()
                .url(mainUrl + "account/registerPhone")
                .post(PW_Util.getRequestBody(params))
                .build();

        // enqueue runs this callback on an OkHttp worker thread, so registerSuccess and
        // registerFail are invoked off the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                PW_Util.printMsg("PW_RegisterService", "注册失败");
                isRegistering = false;
                PW_RegisterService.this.pwRegisterInterface.registerFail("注册失败");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Cleared before parsing so that a malformed body, which jumps to the catch, still
                // leaves the service ready for another attempt.
                isRegistering = false;
                try{
                    String resultStr = response.body().string();
                    PW_Util.printMsg("PW_RegisterService", "::" + resultStr);
                    JSONObject resultObject = new JSONObject(resultStr);
                    // getInt throws when err is missing or not numeric, which lands in the catch
                    // and reports the generic failure message.
                    int err = resultObject.getInt("err");
                    if(err==200){
                        //注册成功
                        PW_RegisterService.this.pwRegisterInterface.registerSuccess();
                    }else {
                        // A non-200 response without a msg field also throws here and ends in the
                        // generic message.
                        String msg = resultObject.getString("msg");
                        PW_RegisterService.this.pwRegisterInterface.registerFail(msg);
                    }
                }catch (Exception e){
                    PW_RegisterService.this.pwRegisterInterface.registerFail("注册失败");
                }
            }
        });
    }

    //发送验证码
    public void smsCodeAction(String phone,PW_SmsCodeInterface pwSmsCodeInterface){
        this.pwSmsCodeInterface = pwSmsCodeInterface;
        // The flag is shared with registerAction, so a code request is ignored while a
        // registration is pending and the other way round.
        if(isRegistering)return;
        if(!PW_MainService.getInstance().isOpenRegister()){
            PW_MainService.getInstance().showToastMessage("注册未开放");
            return;
        }

        //记录备用
        this.phone = phone;
        isRegistering = true;

        OkHttpClient client = new OkHttpClient();
        Map<String,String> params = new HashMap<>();
        params.put("phone", phone);
        // The action value tells the server which flow the code is for; smsCodeBindAction sends
        // bind to the same endpoint.
        params.put("action", "register");
        Request request = new Request.Builder()
                .url(mainUrl + "account/getSmsCode")
                .post(PW_Util.getRequestBody(params))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                isRegistering = false;
                PW_RegisterService.this.pwSmsCodeInterface.fail("获取短信失败");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                isRegistering = false;
                try{
                    String resultStr = response.body().string();
                    PW_Util.printMsg("PW_RegisterService", "::" + resultStr);
                    JSONObject resultObject = new JSONObject(resultStr);
                    int err = resultObject.getInt("err");
                    if(err==200){
                        //发送成功
                        PW_RegisterService.this.pwSmsCodeInterface.success();
                    }else {
                        String msg = resultObject.getString("msg");
                        PW_RegisterService.this.pwSmsCodeInterface.fail(msg);
                    }
                }catch (Exception e){
                    PW_RegisterService.this.pwSmsCodeInterface.fail("获取短信失败");
                }
            }
        });
    }

    //获取注册手机账号
    public String getPhone(){
        // Null until registerAction, smsCodeAction or smsCodeBindAction has stored a number.
        return phone;
    }

    //获取注册手机密码
    public String getPassword(){
        // Set only by registerAction; the code request methods leave it unchanged.
        return password;
    }

    //发送短信，用于绑定手机
    public void smsCodeBindAction(String phone,PW_SmsCodeInterface pwSmsCodeInterface){
        // Unlike smsCodeAction, this path checks neither isRegistering nor whether registration is
        // open, so it always sends; it still sets the flag, which blocks registerAction and
        // smsCodeAction until its response arrives.
        this.pwSmsCodeInterface = pwSmsCodeInterface;

        //记录备用
        this.phone = phone;
        isRegistering = true;

        OkHttpClient client = new OkHttpClient();
        Map<String,String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("action", "bind");
        Request request = new Request.Builder()
                .url(mainUrl + "account/getSmsCode")
                .post(PW_Util.getRequestBody(params))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                isRegistering = false;
                PW_RegisterService.this.pwSmsCodeInterface.fail("获取短信失败");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                isRegistering = false;
                try{
                    String resultStr = response.body().string();
                    PW_Util.printMsg("PW_RegisterService", "::" + resultStr);
                    JSONObject resultObject = new JSONObject(resultStr);
                    int err = resultObject.getInt("err");
                    if(err==200){
                        //发送成功
                        PW_RegisterService.this.pwSmsCodeInterface.success();
                    }else {
                        String msg = resultObject.getString("msg");
                        PW_RegisterService.this.pwSmsCodeInterface.fail(msg);
                    }
                }catch (Exception e){
                    PW_RegisterService.this.pwSmsCodeInterface.fail("获取短信失败");
                }
            }
        });
    }
}
