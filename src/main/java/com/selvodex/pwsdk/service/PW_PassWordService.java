/*
 * Sends three account requests to the SDK server: a password change, a password reset by SMS code,
 * and an SMS code request. Each one is a POST built from a parameter map by PW_Util.getRequestBody
 * and enqueued on a new OkHttpClient, so every public call returns at once. Replies arrive on
 * OkHttp worker threads, where the JSON field "err" equal to 200 means success. Password-change
 * and SMS replies end in toasts through PW_MainService. Forget-password replies go to a
 * caller-supplied PW_ForgetPWInterface, plus a toast on success. The only shared state is the last
 * forget-password callback kept in pwInterface.
 */
package com.selvodex.pwsdk.service;

import com.google.gson.Gson;
import com.selvodex.pwsdk.forget.PW_ForgetPWInterface;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PW_PassWordService {

    private static PW_PassWordService _instance ;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static  PW_PassWordService getInstance(){
        if (_instance == null){
            _instance = new PW_PassWordService();
        }
        return _instance;
    }

    /**
     * Returns at once; the request is sent asynchronously and its outcome is shown as a toast.
     */
    public void resetPasswordAct(String username, String old_password, String new_password,String repassword){
        startResetPw(username,old_password,new_password,repassword);
    }

    /**
     * forgetPWInterface receives the outcome on an OkHttp worker thread once the response is
     * parsed.
     */
    public void forgetPasswordAct(String username, String phone, String code, String password, String repassword, PW_ForgetPWInterface forgetPWInterface){
        startforgetPw(username,phone,code,password,repassword,forgetPWInterface);
    }

    /**
     * The only caller-supplied value is the phone, and the action is always "reset".
     */
    public void sendCodeAct(String phone){
        startSmsAct(phone);
    }

    private void startResetPw(String username, String old_password, String new_password ,String repassword){
        OkHttpClient httpClient = new OkHttpClient();
        // All four values are sent as given. Nothing here checks for null, or that new_password
        // equals repassword.
        Map<String, String> httpParam = new HashMap<String, String>();
        httpParam.put("username", username);
        httpParam.put("old_password", old_password);
        httpParam.put("new_password", new_password);
        httpParam.put("repassword", repassword);

        Request httpRequest = new Request.Builder()
                .url("https://sdk-server.example/" + "account/resetPswd")
                .post(PW_Util.getRequestBody(httpParam)).build();
        // A reply of {"err":200,"c":{...}} gives the success toast. Any other err shows the
        // server's "msg" text as the toast.
        httpClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                JSONObject resultJSON = null;
                try {
                    resultJSON = new JSONObject(result);
                    int responseCode = resultJSON.getInt("err");
                    if (responseCode == 200) {
                        // A reply without "c" on success, or without "msg" on failure, throws
                        // JSONException and ends in the generic failure toast below.
                        String userMsg = resultJSON.getJSONObject("c").toString();
                        Gson gs = new Gson();
                        PW_UserInfo curentUserInfo =  gs.fromJson(userMsg, PW_UserInfo.class);
                        PW_MainService.getInstance().showToastMessage("密码修改成功");
                    } else {
                        PW_MainService.getInstance().showToastMessage(resultJSON.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PW_MainService.getInstance().showToastMessage("密码修改失败");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures and unreadable bodies both end in this same fixed failure
                // message.
                PW_MainService.getInstance().showToastMessage("密码修改失败");
            }
        });
    }

    private PW_ForgetPWInterface pwInterface ;

    private void startforgetPw(final String username, String phone, String code, String password, String repassword, final PW_ForgetPWInterface forgetPWInterface){

        // pwInterface keeps the last non-null callback; each request answers its own
        // forgetPWInterface, and none when it is null.
        if (forgetPWInterface != null){
            pwInterface = forgetPWInterface;
        }
        // A new client is built for each request, as in the other two methods.
        OkHttpClient httpClient = new OkHttpClient();
        Map<String, String> httpParam = new HashMap<String ,String>();

        httpParam.put("username",username);
        httpParam.put("phone",phone);
        httpParam.put("password",password);
        httpParam.put("repassword",repassword);
        // The SMS code from sendCodeAct travels with the username, the phone and the new password
        // pair.
        httpParam.put("code",code);

        Request httpRequest = new Request.Builder().url("https://sdk-server.example/" + "account/forgetPass").post(PW_Util.getRequestBody(httpParam)).build();
        httpClient.newCall(httpRequest).enqueue(new Callback() {
            // A network failure calls resetPWFailure.
            @Override
            public void onFailure(Call call, IOException e) {
                if (forgetPWInterface != null) {
                    forgetPWInterface.resetPWFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result = response.body().string();
                    PW_Util.printMsg("PW_PassWordService","result : --------- " + result);
                    JSONObject resultJson = new JSONObject(result);
                    // Only an "err" of exactly 200 counts as success. For any other value no toast
                    // is shown, unlike the password change. In that case resetPWFailure is the
                    // only report, so with a null callback the failure passes silently.
                    if(resultJson.getInt("err") == 200){
                        String userStringJSON = resultJson.getJSONObject("c").toString();
                        PW_UserInfo pwUserIO = new Gson().fromJson(userStringJSON ,PW_UserInfo.class);
                        // The toast is requested before resetPWSuccess runs, and both calls come
                        // from this worker thread.
                        PW_MainService.getInstance().showToastMessage("忘记密码重新设置成功");

                        if (forgetPWInterface != null) {
                            forgetPWInterface.resetPWSuccess();
                        }

                    }else if (forgetPWInterface != null) {
                        // 失败的
                        forgetPWInterface.resetPWFailure();
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON, or lacks "err" or "c", also calls
                    // resetPWFailure.
                    e.printStackTrace();
                    if (forgetPWInterface != null) {
                        forgetPWInterface.resetPWFailure();
                    }
                }
            }
        });

    }


    // 获取手机验证码
    private void  startSmsAct(String phone){

        OkHttpClient httpClient = new OkHttpClient();
        Map<String, String> httpParam = new HashMap<String ,String>();
        httpParam.put("phone",phone);
        httpParam.put("action","reset");
        Request httpRequest = new Request.Builder().url("https://sdk-server.example/" + "account/getSmsCode").post(PW_Util.getRequestBody(httpParam)).build();
        httpClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any exception while reading or parsing is caught here and nothing is shown. This
                // includes a non-200 reply that lacks "msg".
                try {
                    String result = response.body().string();
                    JSONObject resultJson = new JSONObject(result);
                    if(resultJson.getInt("err") == 200){
                        PW_MainService.getInstance().showToastMessage("验证码发送成功");
                    }else {

                        String errMsg = resultJson.getString("msg");
                        PW_MainService.getInstance().showToastMessage(errMsg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
