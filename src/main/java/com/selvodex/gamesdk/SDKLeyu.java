/*
 * Static pass-throughs to the PW_MainService singleton; the oaid comes from a public field rather
 * than a getter.
 */
package com.selvodex.gamesdk;

import com.selvodex.pwsdk.service.PW_MainService;

/**
 * 设备信息，由 PW_MainService 回答（initSDK 之后调用）
 */
public class SDKLeyu {

    public static String getDeviceUUID() {
        return PW_MainService.getInstance().getDeviceUUID();
    }

    public static String getDeviceIMEI() {
        return PW_MainService.getInstance().getDeviceIMEI();
    }

    public static String getDeviceOaid() {
        return PW_MainService.getInstance().oaid;
    }
}
