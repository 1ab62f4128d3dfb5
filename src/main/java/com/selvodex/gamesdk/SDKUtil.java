/*
 * Reads the game's settings from the application's manifest meta-data and from the channel string
 * that HumeSDK reads for the running activity, and gathers device and app facts for the game's
 * script side. Settings lookups go through getMetaDataByKey, which lets a non-empty HumeSDK
 * channel override the manifest for the pack id and channel keys, and turns absent or integer
 * values into strings. Most methods need Cocos2dxHelper.getActivity() to return the running
 * activity, so they should be called only once it exists. getSystemInfo combines several getters
 * into one JSON string, and the device getters either delegate to SDKLeyu or read Build.
 */
package com.selvodex.gamesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.hume.readapk.HumeSDK;
import com.selvodex.garvevio.R;

import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class SDKUtil {

    /**
     * Log tag shared by every message this class writes.
     */
    static String UTILTag = "SDKUtil";
    public static void printMsg(String msg) {
        Log.i(UTILTag, "jsb msg: " + msg);
    }

    /**
     * Returns a meta-data value as a string and never null. "game.pack.id" takes the last
     * underscore-separated piece of a non-empty HumeSDK channel, "android.platform.channel"
     * prefers that channel, and any other key reads the manifest.
     */
    public static String getMetaDataByKey(String name) {
        String packageName = Cocos2dxHelper.getActivity().getPackageName();
        ApplicationInfo appInfo = null;
        try {
            appInfo = Cocos2dxHelper.getActivity().getPackageManager().
                    getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without application info there is no meta-data to read, so an empty string stands in for
        // every key.
        if(appInfo == null) {
            return "";
        }

        Bundle bundle = appInfo.metaData;
        // HumeSDK
        String values = null;
        if(name.equals("game.pack.id")) {
            String channel = getHumeSDKChannel();
            if ("".equals(channel)) {
                // A missing integer entry yields "0" here.
                values = bundle.getInt(name,0) + "";
            } else {
                // For a channel such as "abc_1024", the split gives ["abc", "1024"] and the pack
                // id is "1024". A channel with no underscore is used whole.
                String[] temp = channel.split("_");
                values = temp[temp.length -1]; // 取最后一段 id，前面拼接了 渠道名
            }
        } else if (name.equals("android.platform.channel")) {
            values = getHumeSDKChannel();
            if ("".equals(values)) {
                values = bundle.getString(name);
            }
        }
        else {
            values = bundle.getString(name);
        }

        // Bundle.getString returns null both for a missing key and for a value stored as a number.
        // A numeric manifest value such as 123 therefore comes back as "123", and a missing key
        // comes back as "0".
        if(values==null){
            values = bundle.getInt(name,0) + "";
        }

        if(values==null){
            values = "";
        }

        return values;
    }

    /**
     * True only when the test flag reads exactly "1". An absent key reads "0" and gives false.
     */
    public static boolean getIsTest() {
        return "1".equals(getMetaDataByKey("android.platform.sdk.istest"));
    }

    /**
     * Returns what HumeSDK reads for the current activity. getMetaDataByKey treats an empty result
     * as meaning there is no channel.
     */
    public static String getHumeSDKChannel() {
        return HumeSDK.getChannel(Cocos2dxHelper.getActivity());
    }

    public static String getHumeSDKVersion() {
        return HumeSDK.getVersion();
    }

    public static String getPlatformSdkName() {
        return getMetaDataByKey("android.platform.sdk.name");
    }

    public static String getPlatformName() {
        return getMetaDataByKey("android.platform.name");
    }

    public static String getChannelId() {
        String channel = getMetaDataByKey("android.platform.channel");
        if(channel==null){
            channel = "";
        }
        Log.i(UTILTag, "getChannelId: " + channel);
        return channel;
    }

    public static String getBackPackId() {
        String backPackId = getMetaDataByKey("android.platform.backPackId");
        Log.i(UTILTag, "getBackPackId: " + backPackId);
        if(backPackId==null){
            backPackId = "";
        }
        return backPackId;
    }

    public static String getPurchaseProductsType() {
        String productsType = getMetaDataByKey("android.platform.productstype");
        Log.i(UTILTag, "getPurchaseProductsType: " + productsType);
        if(productsType==null){
            productsType = "";
        }
        return productsType;
    }

    public static  String getHotUpdateUrl() {
        String hotUpdateUrl = getMetaDataByKey("android.platform.hotupdateurl");
        Log.i(UTILTag, "getHotUpdateUrl: " + hotUpdateUrl);
        if(hotUpdateUrl == null){
            hotUpdateUrl = "";
        }
        return hotUpdateUrl;
    }

    public static String getGameId() {
        String gameId = getMetaDataByKey("android.platform.gameid");
        Log.i(UTILTag, "getGameId: " + gameId);
        if(gameId==null){
            gameId = "";
        }
        return gameId;
    }

    public static String getGamePackId() {
        String gamePackId = getMetaDataByKey("android.platform.gamepackid");
        Log.i(UTILTag, "getGamePackId: " + gamePackId);
        if(gamePackId==null){
            gamePackId = "";
        }
        return gamePackId;
    }

    public static String getClientScrect() {
        String clientScrect = getMetaDataByKey("android.platform.clientScrect");
        // 不在日志中输出密钥本身
        Log.i(UTILTag, "getClientScrect: " + (clientScrect == null || clientScrect.isEmpty() ? "empty" : "***"));
        if(clientScrect==null){
            clientScrect = "";
        }
        return clientScrect;
    }

    public static String getDeviceUUID(){
        return SDKLeyu.getDeviceUUID();
    }

    public static String getDeviceIMEI() {
        return SDKLeyu.getDeviceIMEI();
    }

    public static String getDeviceOaid() {
        return SDKLeyu.getDeviceOaid();
    }

    /**
     * Builds the UUID only from build fields and the serial, with no stored state, so the same
     * device and build give the same value on every call.
     */
    public static String getDeviceUUID2() {
        // Each field adds one digit, its length mod 10. For example, a BRAND of "samsung" (7
        // letters) adds "7", which gives an eight-character string that starts with "35".
        String deviceFields = "35" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        String serial = "serial";
        try {
            // SERIAL is read by reflection. Any failure, including a null value whose toString
            // throws, falls through to the fixed string "serial".
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The two int hash codes are widened into the two 64-bit halves of the UUID. Devices
            // whose field-length digits and serial hash match therefore get the same id.
            return new UUID(deviceFields.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }
        return new UUID(deviceFields.hashCode(), serial.hashCode()).toString();
    }

    /**
     * Locale.toString joins language and country, as in "zh_CN". "en" is used only when no default
     * locale comes back.
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String language = "en";
        if(locale != null){
            language = locale.toString();
        }
        return language;
    }

    /**
     * Puts eight app and device fields into one JSON object. If any step throws, the method
     * returns an empty string rather than a partial object.
     */
    public static String getSystemInfo() {
        String systemInfo = "";
        try {
            JSONObject info = new JSONObject();
            info.put("packageName", getPackageName());
            info.put("appName", getAppName());
            info.put("versionName", getAppVersion());
            info.put("versionCode", getAppVersionCode());
            info.put("osVersion", getSystemVersion());
            info.put("deviceBrand", getDeviceBrand());
            info.put("deviceModel", getSystemModel());
            info.put("deviceAbi", getDeviceAbi());

            systemInfo = info.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(UTILTag, "getSystemInfo: " + systemInfo);
        return systemInfo;
    }

    public static String getPackageName() {
        Context context = Cocos2dxHelper.getActivity();
        return  context.getPackageName();
    }

    public static String getAppName() {
        Context context = Cocos2dxHelper.getActivity();
        // The name comes from resources, so it follows the device language when the app has
        // localized values for it.
        return context.getResources().getString(R.string.app_name);
    }

    public static  String getAppVersion() {
        return Cocos2dxHelper.getVersion();
    }

    /**
     * Returns 0 when the package info can't be read.
     */
    public static int getAppVersionCode() {
        long appVersionCode = 0;
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            // Before Android P only the int versionCode field exists. From P on,
            // getLongVersionCode is used.
            if (sdkInt < Build.VERSION_CODES.P) {
                appVersionCode = Cocos2dxHelper.getActivity().getPackageManager()
                        .getPackageInfo(
                                Cocos2dxActivity.getContext().getPackageName(),
                                0)
                        .versionCode;
            } else {
                appVersionCode = Cocos2dxHelper.getActivity().getPackageManager().getPackageInfo(
                        Cocos2dxActivity.getContext().getPackageName(),
                        0).
                        getLongVersionCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cast keeps only the low 32 bits of the long code, so the major part that
        // getLongVersionCode carries in the high bits is dropped.
        return (int)appVersionCode;
    }

    public static String getSystemVersion() {
        return Cocos2dxHelper.getSystemVersion();
    }
    public static String getSystemModel() {
        return Cocos2dxHelper.getDeviceModel();
    }
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Writes each ABI followed by a comma, trailing comma included, as in
     * "arm64-v8a,armeabi-v7a,".
     */
    public static String getDeviceAbi() {
        String[] abi;
        // SUPPORTED_ABIS exists from Lollipop on. Earlier releases offer only the primary and
        // secondary ABI fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abi = Build.SUPPORTED_ABIS;
        } else {
            abi = new String[2];
            abi[0] = Build.CPU_ABI;
            abi[1] = Build.CPU_ABI2;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : abi) {
            stringBuilder.append(s);
            stringBuilder.append(',');
        }
        return stringBuilder.toString();
    }

    /**
     * True for the large and xlarge size classes, because the masked size values increase with
     * screen size.
     */
    public static boolean isPad() {
        return (Cocos2dxHelper.getActivity().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
