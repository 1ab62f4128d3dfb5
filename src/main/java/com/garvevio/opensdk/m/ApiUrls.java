/*
 * Keeps static lists of candidate base URLs for production and sandbox, each filled from
 * StringCipher.decrypt, together with fixed message and key constants. selectUrl picks currentUrl
 * from the active list using the index stored by SdkUtils, clamping that index if it is too large.
 * selectUrl also turns on Logger when a marker file exists and appends the channel domain to both
 * lists. BaseRequest calls selectUrl after changing the stored index, and sizes its retry cap from
 * these lists.
 */
package com.garvevio.opensdk.m;

import android.os.Environment;

import com.garvevio.opensdk.SdkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApiUrls {

    public static String currentUrl;
    public static String lastKey;
    public static String publicKey;

    public static final String KEY_SDK_VERSION = "sdk_version";

    public static final String RESPONSE_SUCCESS_JSON = "{\"code\":200,\"message\":\"success\"}";

    public static final String EMPTY_A = "";
    public static final String EMPTY_B = "";

    public static final String CHANNEL_NAME_KEY = "CHANNEL_NAME";

    public static final String EMPTY_C = "";

    //错误信息
    public static final String APP_ID_MISSING_MSG = "APP_ID not defined. You must provide APP_ID in AndroidManifest.xml.\n" +
            "<meta-data\n" +
            "    android:name=\"com.garvevio.APP_ID\"\n" +
            "    android:value=\"<Your App Id>\" />";

    public static final String PUBLIC_KEY_MISSING_MSG = "PUBLIC_KEY not defined. You must provide PUBLIC_KEY in AndroidManifest.xml.\n" +
            "<meta-data\n" +
            "    android:name=\"com.garvevio.PUBLIC_KEY\"\n" +
            "    android:value=\"<Your public key>\" />\"}";

    public static final String METADATA_ERROR_MSG = "Can\\'t get Application metadata";

    public static String getPublicKeyMissingMessage() {
        return "PUBLIC_KEY not defined. ";
    }

    public static String getPublicKeyValue() {
        return publicKey;
    }

    public static final String KEY_FORBID_VISITOR = "forbid_visitor";


    /**
     * 产品环境域名
     */
    public static List<String> productionUrls = new ArrayList<String>() {{
        add(StringCipher.decrypt(EMPTY_A));
        add(StringCipher.decrypt(EMPTY_B));
        add(StringCipher.decrypt(EMPTY_C));
    }};
    /**
     * 沙盒环境域名
     */
    public static List<String> sandboxUrls = new ArrayList<String>() {{
        add(StringCipher.decrypt(EMPTY_A));
        add(StringCipher.decrypt(EMPTY_B));
        add(StringCipher.decrypt(EMPTY_C));
    }};

    /**
     * 默认域名
     */
    public static String defaultUrl = StringCipher.decrypt(EMPTY_C);

    /**
     * 选择域名
     */
    public static void selectUrl() {
        String accessToken = SdkState.getAccessToken();

        try {
            // Logging turns on if a marker file exists at a fixed external path or in the app's
            // downloads folder. Any exception, such as SdkState.getContext throwing before init,
            // is caught and printed so that URL selection still runs.
            File logFile = new File("/sdcard/zlogfile");
            if (logFile.exists()) {
                Logger.enabled = true;
            } else {
                File file = new File(SdkState.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/zlogfile");
                if (file.exists()) {
                    Logger.enabled = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //获取渠道id自动添加域名
        String channelDomain = SdkUtils.getChannelDomain();
        if (!"".equals(channelDomain)) {
            // The contains checks add the channel domain at most once per list, so repeated
            // selectUrl calls do not keep growing them.
            if (!productionUrls.contains(channelDomain)) {
                productionUrls.add(channelDomain);
            }
            if (!sandboxUrls.contains(channelDomain)) {
                sandboxUrls.add(channelDomain);
            }
        }
        //域名索引
        int index = SdkUtils.getUrlIndex();

        Logger.debug("isSandbox = " + accessToken + ", urlIndex = " + index);
        List<String> urlList = SdkState.isSandbox() ? sandboxUrls : productionUrls;
        // Clamps a stored index that is too large and saves the clamped value. For example, index
        // 5 with 4 URLs becomes 3.
        if (index > urlList.size() - 1) {
            index = urlList.size() - 1;
            SdkUtils.setUrlIndex(index);
        }
        currentUrl = urlList.get(index);
    }

}
