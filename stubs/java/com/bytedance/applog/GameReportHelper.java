// Stand-in for ByteDance AppLog's GameReportHelper (analytics host SDK, not rebuilt here): logs
// each game event it is given.
package com.bytedance.applog;

public class GameReportHelper {

    public static void onEventLogin(String method, boolean isSuccess) {
        AppLog.log("onEventLogin " + method + " " + isSuccess);
    }

    public static void onEventRegister(String method, boolean isSuccess) {
        AppLog.log("onEventRegister " + method + " " + isSuccess);
    }

    public static void onEventUpdateLevel(int level) {
        AppLog.log("onEventUpdateLevel " + level);
    }

    /**
     * Only logs, and only some of the arguments, whereas AppLog reports these as game events.
     */
    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean isSuccess, int amount) {
        AppLog.log("onEventPurchase " + channel + " " + currency + " " + isSuccess + " " + amount);
    }
}
