/*
 * Reads the host's manifest meta-data and keeps small values in the private garvevio_open_sdk
 * SharedPreferences file. Nearly every method reaches the app through SdkState.getContext(), so
 * SdkState.init must run before them; saveAppId and saveTokenResult take the Context directly
 * instead. loadSdkConfig builds a fresh SdkConfig with the app id and pushes the public key into
 * SdkState, logging but not stopping when either is absent.
 */
package com.garvevio.opensdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garvevio.opensdk.m.ApiUrls;
import com.garvevio.opensdk.m.Logger;
import com.garvevio.opensdk.m.SdkState;

/**
 * 配置读取（AndroidManifest meta-data）与本地保存（SharedPreferences）
 */
public class SdkUtils {

    private static final String META_APP_ID = "com.garvevio.APP_ID";
    private static final String META_PUBLIC_KEY = "com.garvevio.PUBLIC_KEY";
    private static final String META_CHANNEL_DOMAIN = "com.garvevio.CHANNEL_DOMAIN";

    private static final String PREFS_NAME = "garvevio_open_sdk";
    private static final String KEY_URL_INDEX = "url_index";
    private static final String KEY_PUBLIC_KEY = "public_key";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_TOKEN_RESULT = "token_result";

    /**
     * 从 meta-data 读取 APP_ID 和 PUBLIC_KEY，并设置 SdkState 的公钥
     */
    public static SdkConfig loadSdkConfig() {
        SdkConfig config = new SdkConfig();
        String appId = getMetaData(META_APP_ID);
        String publicKey = getMetaData(META_PUBLIC_KEY);
        // A missing value is only logged; the config is still returned, with a null app id.
        if (appId == null) {
            Logger.error(ApiUrls.APP_ID_MISSING_MSG);
        }
        if (publicKey == null) {
            Logger.error(ApiUrls.PUBLIC_KEY_MISSING_MSG);
        }
        config.setAppId(appId);
        SdkState.setPublicKey(publicKey);
        return config;
    }

    /**
     * 渠道的域名（meta-data），没有时返回 ""
     */
    public static String getChannelDomain() {
        String domain = getMetaData(META_CHANNEL_DOMAIN);
        return domain == null ? "" : domain;
    }

    /**
     * With no saved value the index is 0.
     */
    public static int getUrlIndex() {
        return prefs(SdkState.getContext()).getInt(KEY_URL_INDEX, 0);
    }

    public static void setUrlIndex(int index) {
        // commit() writes synchronously, so the value is stored by the time this returns.
        prefs(SdkState.getContext()).edit().putInt(KEY_URL_INDEX, index).commit();
    }

    /**
     * 当前用户 id（updateUserId 设置）
     */
    public static String getUid() {
        // Comes from the SdkConfig that SdkState holds, not from preferences.
        return SdkState.getSdkConfig().getUserId();
    }

    public static String getSavedPublicKey() {
        return prefs(SdkState.getContext()).getString(KEY_PUBLIC_KEY, null);
    }

    public static void savePublicKey(String publicKey) {
        prefs(SdkState.getContext()).edit().putString(KEY_PUBLIC_KEY, publicKey).commit();
    }

    public static String getSavedAppId() {
        return prefs(SdkState.getContext()).getString(KEY_APP_ID, null);
    }

    /**
     * Uses the given Context rather than SdkState's, so it works before SdkState.init.
     */
    public static void saveAppId(Context context, String appId) {
        prefs(context).edit().putString(KEY_APP_ID, appId).commit();
    }

    public static void saveDeviceId(String deviceId) {
        prefs(SdkState.getContext()).edit().putString(KEY_DEVICE_ID, deviceId).commit();
    }

    public static void saveTokenResult(Context context, String result) {
        prefs(context).edit().putString(KEY_TOKEN_RESULT, result).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * meta-data 的值（数字也按字符串返回），没有时返回 null
     */
    private static String getMetaData(String key) {
        Context context = SdkState.getContext();
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // A missing bundle and a missing key both give null, as does a value whose text is
            // empty.
            if (bundle == null || bundle.get(key) == null) {
                return null;
            }
            // Any stored type becomes text, so an int 2001 yields "2001" and a boolean yields
            // "true" or "false".
            String value = String.valueOf(bundle.get(key));
            return value.isEmpty() ? null : value;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(ApiUrls.METADATA_ERROR_MSG);
            return null;
        }
    }
}
