/*
 * Static helpers shared across the SDK: logging that runs only in debug, the form body that every
 * server request sends, and PNG encoding of bitmaps. getRequestBody reads the game ids, device id,
 * oaid and current user from the PW_MainService singleton, so it reflects that service's state at
 * the moment of the call.
 */
package com.selvodex.pwsdk.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.selvodex.pwsdk.service.PW_MainService;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import okhttp3.FormBody;

/**
 * SDK工具类：日志、请求参数、图片转换
 */
public class PW_Util {

    private static final String TAG = "PW_SDK";

    /**
     * Logs only while PW_MainService.isDebug().
     */
    public static void printMsg(String tag, String msg) {
        if (PW_MainService.getInstance().isDebug()) {
            // Prefixing "" turns a null msg into the text "null".
            Log.i(tag, "" + msg);
        }
    }

    public static void printMsg(String msg) {
        printMsg(TAG, msg);
    }

    /**
     * The caller's params (null means none) plus what the server needs on every call: game_id,
     * game_pack_id, device_id, oaid and, once a user is logged in, that user's token. A key the
     * caller already gives is not added again.
     */
    public static FormBody getRequestBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty field rather than dropped.
                builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        PW_MainService mainService = PW_MainService.getInstance();
        // Keys the caller gives take precedence: with params {game_id: "7"}, game_id=7 is sent
        // once and the service's game_id is not added.
        addParam(builder, params, "game_id", "" + mainService.game_id);
        addParam(builder, params, "game_pack_id", "" + mainService.game_pack_id);
        addParam(builder, params, "device_id", mainService.getDeviceUUID());
        addParam(builder, params, "oaid", mainService.oaid);
        PW_UserInfo pwUserInfo = mainService.getPwUserInfo();
        // Before login there is no user, so no token field is sent at all.
        if (pwUserInfo != null) {
            addParam(builder, params, "token", pwUserInfo.getToken());
        }
        return builder.build();
    }

    private static void addParam(FormBody.Builder builder, Map<String, String> params, String key, String value) {
        if (params != null && params.containsKey(key)) return;
        builder.add(key, value == null ? "" : value);
    }

    /**
     * Bitmap转PNG字节，recycle为true时转换后回收bmp
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (recycle) {
            // The bitmap is recycled only after compress has written every byte to output; the
            // caller must not use bmp after this.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
