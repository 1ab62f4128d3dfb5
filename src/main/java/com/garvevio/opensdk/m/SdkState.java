/*
 * Static holder for SDK-wide state: the application context, the config, the access token, the
 * parsed public key, the base URL and reward or purchase flags. Sandbox mode comes from the access
 * token's prefix, not from the override flag, which only the enable, disable and isSandboxOverride
 * methods touch. init must run before getContext. The config and the request client are created on
 * first access.
 */
package com.garvevio.opensdk.m;

import android.content.Context;

import com.garvevio.opensdk.SdkConfig;
import com.garvevio.opensdk.SdkUtils;
import com.garvevio.opensdk.common.model.Code;
import com.garvevio.opensdk.l.RequestClient;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkState {

    private static Context appContext;
    private static RequestClient requestClient;
    private static RSAPublicKey publicKey;
    private static boolean sandboxOverride;
    private static String publicKeyText;
    private static String accessToken;

    public static int urlIndex = 0;
    public static String channel;
    public static String env;

    public static SdkConfig sdkConfig;

    public static String getAccessToken() {
        return accessToken;
    }

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so a caller's Activity is
        // not held.
        appContext = context.getApplicationContext();
    }

    public static void setSdkConfig(SdkConfig sdkConfig) {
        SdkState.sdkConfig = sdkConfig;
    }

    public static void setAccessToken(String accessToken) {
        SdkState.accessToken = accessToken;
    }

    public static SdkConfig getSdkConfig() {
        // A null result is not stored, so the next call tries loadSdkConfig again.
        if (sdkConfig == null) {
            sdkConfig = SdkUtils.loadSdkConfig();
        }
        return sdkConfig;
    }

    /**
     * Returns null on success, when the key text is unchanged, or when the input is empty, which
     * clears both the key and its text. On failure it returns the exception message and keeps the
     * previous key, because the fields are assigned only after generatePublicKey returns.
     */
    public static String setPublicKey(String publicKeyBase64) {
        String errorMsg = null;
        String debugMsg = EMPTY_STRING;
        if (Crypto.isEmpty(publicKeyBase64)) {
            publicKeyText = null;
            publicKey = null;
        } else {
            if (!publicKeyBase64.equals(publicKeyText)) {
                try {
                    publicKey = Crypto.generatePublicKey(publicKeyBase64);
                    publicKeyText = publicKeyBase64;
                    return errorMsg;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                    debugMsg = EMPTY_STRING;
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                    debugMsg = EMPTY_STRING;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                    debugMsg = "公钥数据为空";
                } catch (Exception e) {
                    Logger.error("" + e.getMessage());
                    e.printStackTrace();
                    return e.getMessage();
                }
                // Reached only after one of the three specific catches; the generic catch returns
                // before this point.
                Logger.error(debugMsg);
            }
        }
        return errorMsg;
    }

    public static RequestClient getRequestClient() {
        // Created once on first request and reused after that.
        if (requestClient == null) {
            requestClient = new RequestClient();
        }
        return requestClient;
    }

    public static void setBaseUrl(String baseUrl) {
        SdkState.baseUrl = baseUrl;
    }

    public static Context getContext() {
        if (appContext == null) {
            throw new RuntimeException("Context is null. You must call GarveVioOpenSDK.initialize(Context) before using the " +
                    "GarveVioOpenSDK library.");
        }
        return appContext;
    }

    public static RSAPublicKey getPublicKey() {
        return publicKey;
    }

    public static int bindedReward = 0;
    public static boolean purchased = false;
    public static boolean purchasedFlag = false;

    /**
     * Builds {"code":..., "message":"", "data":{"bindedReward":n}}. The string fallback produces
     * the same shape with code 200.
     */
    public static String getBindedRewardJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", Code.SUCCESS_CODE);
            jsonObject.put("message", "");

            JSONObject dataObject = new JSONObject();
            dataObject.put("bindedReward", bindedReward);
            jsonObject.put("data", dataObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{\"code\":200,\"message\":\"\",\"data\":{\"bindedReward\": " + bindedReward + "}}";
        }
    }

    private static String baseUrl;

    private static final String EMPTY_STRING = "";

    public static String getBaseUrl() {
        // A null or empty base URL falls back to a fixed default.
        if (Crypto.isEmpty(baseUrl)) {
            return "https://store.example/home/";
        }
        return baseUrl;
    }

    public static boolean isSandboxOverride() {
        return sandboxOverride;
    }

    public static boolean isSandbox() {
        // The prefix match is case-sensitive: "SAND123" means sandbox, while null or "sand123"
        // means production.
        return accessToken != null && accessToken.startsWith("SAND");
    }

    public static void enableSandbox() {
        sandboxOverride = true;
    }

    public static void disableSandbox() {
        sandboxOverride = false;
    }
}
