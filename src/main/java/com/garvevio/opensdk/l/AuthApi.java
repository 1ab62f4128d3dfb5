/*
 * Builds a JSON body for each platform call and passes it to send. send adds the JSON header and,
 * when asked, a bearer header, joins ApiUrls.currentUrl with the path and runs a SignedRequest
 * asynchronously. The domain and the token are read at call time, so ApiUrls.selectUrl, and a
 * stored token where one is needed, must come first.
 */
package com.garvevio.opensdk.l;

import com.garvevio.opensdk.SdkUtils;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.m.ApiUrls;
import com.garvevio.opensdk.m.CommonUtils;
import com.garvevio.opensdk.m.Logger;
import com.garvevio.opensdk.m.SdkState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台接口：获取令牌、校验令牌、调用业务接口（均为签名请求，发往 ApiUrls.currentUrl）
 */
public class AuthApi {

    private static final String PATH_TOKEN = "/oauth/token";
    private static final String PATH_CHECK_TOKEN = "/oauth/check";
    private static final String PATH_API = "/api/";

    private static volatile AuthApi instance;

    /**
     * Double-checked locking on a volatile field, so only one instance is ever created.
     */
    public static AuthApi getInstance() {
        if (instance == null) {
            synchronized (AuthApi.class) {
                if (instance == null) {
                    instance = new AuthApi();
                }
            }
        }
        return instance;
    }

    /**
     * 获取访问令牌，grantType：0 已有 SDK 令牌，1 新申请
     */
    public void getAuthToken(String appId, int grantType, GarveVioCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", appId);
            body.put("grant_type", grantType);
            // The user id comes from SdkState's SdkConfig and the device id from ANDROID_ID.
            body.put("user_id", SdkUtils.getUid());
            body.put("device_id", CommonUtils.getDeviceId(SdkState.getContext()));
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
        // No bearer header here: getting a token does not send one.
        send(PATH_TOKEN, body, false, callback);
    }

    /**
     * 校验令牌（带上访问令牌）
     */
    public void checkToken(String token, String userId, GarveVioCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            body.put("user_id", userId);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
        send(PATH_CHECK_TOKEN, body, true, callback);
    }

    /**
     * 调用业务接口 api（带上访问令牌）
     */
    public void callApi(String api, GarveVioCallback callback) {
        // api is appended as it is, so "info" goes to currentUrl + "/api/info", with an empty body
        // {}.
        send(PATH_API + api, new JSONObject(), true, callback);
    }

    private void send(String path, JSONObject body, boolean withToken, GarveVioCallback callback) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        if (withToken) {
            headers.put("Authorization", "Bearer " + SdkState.getSdkConfig().getAccessToken());
        }
        HttpRequest request = new HttpRequest(ApiUrls.currentUrl + path, BaseRequest.HttpMethod.POST, body.toString(), headers);
        new SignedRequest(request).executeAsync(callback);
    }
}
