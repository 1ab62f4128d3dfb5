/*
 * Runs in-game purchases against a payment backend. pay first screens the logged-in user; in
 * indulge mode it may open account binding, open real-name entry, or wait on a server quota check
 * before handing off to startPay. startPay builds a query URL for a web payment activity, or posts
 * a simulated order when review mode is on. The singleton keeps the order id and price from the
 * latest startPay, and cancelPay, checkPay and the verification callback read them later, so
 * settlement always refers to whichever order started last. The other public methods each post a
 * parameter map from PW_Util.getRequestBody through an enqueued OkHttp call and report back
 * through a caller's interface, a toast or the log.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.applog.GameReportHelper;
import com.selvodex.pwsdk.pay.PW_ConsumeInterface;
import com.selvodex.pwsdk.pay.PW_OrderInterface;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.pay.PW_PayWebActivity;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PW_PayService {
    private static PW_PayService _instance;
    private String mainUrl;
    /**
     * Rebuilt from scratch on each startPay call and exposed only through getPayUrl; nothing else
     * in this class reads it.
     */
    private String payUrl;
    /**
     * Set by setPayCallback and read only by cancelPay and checkPay, both of which skip it when
     * null; checkCanPaySB takes its own interface parameter and never touches this field.
     */
    private PW_PayInterface payInterface;
    private String cpOrderId;
    private int curPrice;

    private PW_PayService() {
        payUrl = "";
        // Ends with "?" so startPay can append "cp_order_id=" without a leading "&".
        mainUrl = "https://admin.example/Public/pay?";
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares one order id, price, URL and callback.
     */
    public static PW_PayService getInstance() {
        if (_instance == null) {
            _instance = new PW_PayService();
        }
        return _instance;
    }

    /**
     * 正式充值
     */
    public void startPay(String cp_order_id, int price, String role_id, String role_name, int role_level, String server_id,
                         String product_id, String recharge_id, String product_name, String notify_url) {

        // Kept on the singleton because cancelPay, checkPay and verifyPayStatus read them later. A
        // second startPay before the first order settles overwrites both.
        cpOrderId = cp_order_id;
        curPrice = price;

        // Read fresh on every call. getPwUserInfo() must be non-null here; pay checks that before
        // calling, but a direct startPay call does not.
        int game_id = PW_MainService.getInstance().game_id;
        int game_pack_id = PW_MainService.getInstance().game_pack_id;
        String client_screct = PW_MainService.getInstance().client_screct;
        // The token is read from the same user info that pay checked for null; startPay itself
        // does no such check.
        String token = PW_MainService.getInstance().getPwUserInfo().getToken();
        String deviceIMEI = PW_MainService.getInstance().getDeviceIMEI();
        String deviceUUID = PW_MainService.getInstance().getDeviceUUID();
        String oaid = PW_MainService.getInstance().oaid;
        //进行编码
        try {
            // Only product_name is percent-encoded, for example "Gold Pack" becomes "Gold+Pack".
            // If UTF-8 were unsupported the exception is printed and the raw name is kept. The
            // encoded name is also what reviewPay later receives.
            product_name = URLEncoder.encode(product_name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Appends every value in a fixed order after mainUrl, so cp_order_id A1 and role_id 7 give
        // "...pay?cp_order_id=A1&role_id=7&...". Any null argument appears as the text null,
        // because string concatenation converts it that way.
        payUrl = mainUrl + "cp_order_id=" + cp_order_id + "&role_id=" + role_id + "&role_name=" + role_name + "&role_level="
                + role_level + "&server_id=" + server_id + "&product_id=" + product_id + "&recharge_id=" + recharge_id
                + "&product_name=" + product_name + "&notify_url=" + notify_url + "&game_id=" + game_id + "&game_pack_id="
                + game_pack_id + "&client_screct=" + client_screct + "&token=" + token + "&imei_id=" + deviceIMEI + "&device_id=" + deviceUUID + "&oaid_id=" + oaid;

        //审核模式不跳转支付页面,直接上传模拟订单
        if (PW_MainService.getInstance().isReview) {
            // In review mode payUrl is still rebuilt, but no activity opens; price is passed along
            // yet reviewPay does not send it.
            reviewPay(cp_order_id, price, role_id, role_name, role_level, server_id, product_id, recharge_id, product_name, notify_url);
            return;
        }

        // getActivity must return a live Activity, since runOnUiThread and startActivity are
        // called on it directly.
        Activity context = PW_MainService.getInstance().getActivity();
        // startPay can run on an OkHttp callback thread when reached through checkCanPay, so
        // starting the activity is posted to the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The intent carries no extras; the order details travel only through payUrl on
                // this singleton.
                Intent intent = new Intent(context, PW_PayWebActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Gate order: missing user info stops first. The status checks apply only in indulge mode: 4
     * opens account binding, 3 opens real-name entry, and 2 defers to a server check that calls
     * startPay later. Any other status, or indulge mode off, goes straight to startPay.
     */
    public void pay(String cp_order_id, int price, String role_id, String role_name, int role_level, String server_id,
                    String product_id, String recharge_id, String product_name, String notify_url) {
        // Checked before any indulge logic, so with no login nothing is sent, no screen opens and
        // no callback fires.
        PW_UserInfo pwUserInfo = PW_MainService.getInstance().getPwUserInfo();
        if (pwUserInfo == null) {
            PW_MainService.getInstance().showToastMessage("帐号信息不存在，请重新登录");
            return;
        }

        // 防沉迷模式
        if (PW_MainService.getInstance().isIndulge) {

            // 不能充值
            if (pwUserInfo.login_status_action == 4) {
                PW_MainService.getInstance().showToastMessage("游客不能充值,请绑定账号");
                PW_TouristBindService.getInstance().startBindActivity();
                return;
            }

            // 不能充值
            if (pwUserInfo.login_status_action == 3) {
                PW_MainService.getInstance().showToastMessage("充值请实名认证");
                PW_RealNameService.getInstance().startOpenActivity();
                return;
            }

            // 先检查是否能够继续充值
            if (pwUserInfo.login_status_action == 2) {
                // Returns at once. startPay runs from the response callback only if the server
                // allows it, and nothing happens on network failure.
                checkCanPay(cp_order_id, price, role_id, role_name, role_level, server_id, product_id, recharge_id, product_name, notify_url);
                return;
            }
        }

        startPay(cp_order_id, price, role_id, role_name, role_level, server_id, product_id, recharge_id, product_name, notify_url);
    }

    /**
     * Empty string until startPay has run once.
     */
    public String getPayUrl() {
        return payUrl;
    }

    /**
     * Replaces any earlier callback. Passing null stops cancelPay and checkPay from notifying
     * anyone, but checkPay still starts server verification.
     */
    public void setPayCallback(PW_PayInterface pay) {
        payInterface = pay;
    }

    /**
     * Does nothing if no callback is set. Before any startPay call, the order id passed is null.
     */
    public void cancelPay() {
        if (payInterface != null) {
            payInterface.cancelPay(cpOrderId);
        }
    }

    /**
     * The callback, when set, is told first; server verification of the stored cpOrderId then
     * always starts, whether or not a callback exists.
     */
    public void checkPay() {
        if (payInterface != null) {
            payInterface.checkPay(cpOrderId);
        }

        checkCpOrderPay();
    }

    /**
     * Reports only when the Toutiao SDK is active and the server returned upload == 1. The amount
     * is curPrice from the latest startPay call, not a value from the server.
     */
    private void verifyPayStatus(boolean ifVerifySuccess, int upload) {
        if (PW_MainService.getInstance().isToutiaoSDK() && upload == 1) {
            // All item detail fields are null or zero, so only the currency sign, the success flag
            // and curPrice carry data into the purchase event.
            GameReportHelper.onEventPurchase(null, null, null, 0, null, "¥", ifVerifySuccess, curPrice);
        }
    }

    /**
     * 模拟充值模式
     */
    private void reviewPay(String cp_order_id, int price, String role_id, String role_name, int role_level, String server_id,
                           String product_id, String recharge_id, String product_name, String notify_url) {
        // Sends the order fields with a fixed pay_channel to a test-order endpoint. Only a non-200
        // err produces visible output, a toast of the server msg; success and network failure show
        // nothing.
        OkHttpClient client = new OkHttpClient();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("cp_order_id", cp_order_id);
        paramMap.put("role_id", role_id);
        paramMap.put("role_name", role_name);
        paramMap.put("role_level", role_level + "");
        paramMap.put("server_id", server_id);
        paramMap.put("product_id", product_id);
        paramMap.put("recharge_id", recharge_id);
        paramMap.put("product_name", product_name);
        paramMap.put("notify_url", notify_url);
        paramMap.put("pay_channel", "wechat");

        // Each endpoint URL in this class is the same base plus a path, written inline at each
        // call site.
        Request request = new Request.Builder()
                .url("https://server.example/" + "payment/order_test")
                .post(PW_Util.getRequestBody(paramMap))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    // err is the status field every endpoint in this class returns, and 200 is the
                    // only value treated as success.
                    int code = jsonObject.getInt("err");
                    if (code != 200) {
                        String msg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // 验证订单状态
    private void checkCpOrderPay() {
        // Verifies the order from the latest startPay call by cp_order_id. A network failure is
        // dropped without notice.
        PW_Util.printMsg("开始校验订单");

        OkHttpClient client = new OkHttpClient();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("cp_order_id", cpOrderId);

        Request request = new Request.Builder()
                .url("https://server.example/" + "payment/verifyPay")
                .post(PW_Util.getRequestBody(paramMap))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {

                    String responseBody = response.body().string();
                    PW_Util.printMsg(responseBody);
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int err = jsonObject.getInt("err");
                    // upload is read before err is tested, so a response without c.upload lands in
                    // the catch block: it logs a failed check and sends no purchase event at all.
                    int upload = jsonObject.getJSONObject("c").getInt("upload");

                    // err 200 reports a successful purchase and any other code a failed one;
                    // verifyPayStatus then drops both unless upload is 1.
                    if (err == 200) {
                        verifyPayStatus(true, upload);
                        PW_Util.printMsg("校验成功");

                    } else {
                        verifyPayStatus(false, upload);
                        PW_Util.printMsg("校验失败");
                    }

                } catch (Exception e) {
                    PW_Util.printMsg("校验失败");
                }
            }
        });
    }

    /**
     * Returns at once unless isToutiaoSDK is true. Otherwise it posts an empty parameter map and
     * only logs the upload value on err 200. It does not change the stored order state or call
     * verifyPayStatus.
     */
    public void simulationToutiaoPay() {
        if (!PW_MainService.getInstance().isToutiaoSDK()) {
            return;
        }

        PW_Util.printMsg("请求模拟头条充值回调");

        OkHttpClient client = new OkHttpClient();
        HashMap<String, String> paramMap = new HashMap<>();

        Request request = new Request.Builder()
                .url("https://server.example/" + "account/toutiaoReturn")
                .post(PW_Util.getRequestBody(paramMap))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseBody = response.body().string();
                    PW_Util.printMsg(responseBody);
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int err = jsonObject.getInt("err");
                    int upload = jsonObject.getJSONObject("c").getInt("upload");
                    if (err == 200) {
                        PW_Util.printMsg("模拟头条充值：" + upload);
                    }
                } catch (Exception e) {
                    PW_Util.printMsg("请求模拟头条充值回调失败");
                }
            }
        });
    }

    /**
     * 获取支付订单号
     */
    public void getPayOrderId(String cp_order_id, String role_id, String role_name, int role_level, String server_id,
                              String product_id, String recharge_id, String product_name, String notify_url, String pay_channel, PW_OrderInterface orderInterface) {
        // Unlike startPay, this leaves cpOrderId and curPrice untouched, so cancelPay, checkPay
        // and verification still refer to the last startPay order. success is called only when err
        // is 200 and c.order_id can be read. A network failure, a non-200 err or any parse error
        // shows the same toast and calls failed.
        OkHttpClient client = new OkHttpClient();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("server_id", server_id);
        paramMap.put("product_id", product_id);
        paramMap.put("recharge_id", recharge_id);
        paramMap.put("product_name", product_name);
        paramMap.put("notify_url", notify_url);
        paramMap.put("ext", "");// 回调扩展

        paramMap.put("role_level", role_level + "");
        paramMap.put("role_name", role_name);
        paramMap.put("role_id", role_id);
        paramMap.put("cp_order_id", cp_order_id);
        paramMap.put("pay_channel", pay_channel);

        Request request = new Request.Builder()
                .url("https://server.example/" + "payment/order")
                .post(PW_Util.getRequestBody(paramMap))
                .build();
        // Both orderInterface methods run on OkHttp's callback thread, not the UI thread, so
        // callers that touch views must post back themselves.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_MainService.getInstance().showToastMessage("下单失败");
                orderInterface.failed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("err");
                    if (code == 200) {
                        JSONObject c = jsonObject.getJSONObject("c");
                        String order_id = c.getString("order_id");
                        orderInterface.success(order_id);
                    } else {
                        String msg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage("下单失败");
                        orderInterface.failed();
                    }
                } catch (Exception e) {
                    PW_MainService.getInstance().showToastMessage("下单失败");
                    orderInterface.failed();
                }
            }
        });
    }

    /**
     * 发货
     */
    public void huaweiPayNotify(String inapp_data, String signature, PW_ConsumeInterface consumeInterface) {
        // Posts the purchase data and its signature so the server can deliver the item. The toast
        // suffix tells the failure apart: 1 for a network failure, 2 for a non-200 err with the
        // msg logged, 3 for an unreadable body or parse error. Each of these calls failed, and
        // only err 200 calls success.
        OkHttpClient client = new OkHttpClient();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("inapp_data", inapp_data);
        paramMap.put("signature", signature);
        Request request = new Request.Builder()
                .url("https://server.example/" + "payment/huaweiNotify")
                .post(PW_Util.getRequestBody(paramMap))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_MainService.getInstance().showToastMessage("请求发货失败1");
                consumeInterface.failed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                String res = null;
                try {
                    res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("err");
                    if (code == 200) {
                        PW_Util.printMsg("发货成功");
                        consumeInterface.success();
                    } else {
                        PW_Util.printMsg("发货失败");
                        String msg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage("请求发货失败2");
                        PW_Util.printMsg(msg);
                        consumeInterface.failed();
                    }
                } catch (Exception e) {
                    PW_MainService.getInstance().showToastMessage("请求发货失败3");
                    consumeInterface.failed();
                }
            }
        });
    }

    /**
     * 通知服务器发货
     */
    public void payNotify(String channel,String extParam,String inapp_data, String signature, PW_ConsumeInterface consumeInterface) {
        // Same flow, toasts and callback rules as huaweiPayNotify, against a general notify
        // endpoint that also takes channel and extParam.
        OkHttpClient client = new OkHttpClient();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("inapp_data", inapp_data);
        paramMap.put("signature", signature);
        paramMap.put("channel", channel);
        paramMap.put("extParam", extParam);
        Request request = new Request.Builder()
                .url("https://server.example/" + "payment/payNotify")
                .post(PW_Util.getRequestBody(paramMap))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_MainService.getInstance().showToastMessage("请求发货失败1");
                consumeInterface.failed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                String res = null;
                try {
                    res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("err");
                    if (code == 200) {
                        PW_Util.printMsg("发货成功");
                        consumeInterface.success();
                    } else {
                        PW_Util.printMsg("发货失败");
                        String msg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage("请求发货失败2");
                        PW_Util.printMsg(msg);
                        consumeInterface.failed();
                    }
                } catch (Exception e) {
                    PW_MainService.getInstance().showToastMessage("请求发货失败3");
                    consumeInterface.failed();
                }
            }
        });
    }

    /**
     * 检查是否能够继续充值
     */
    public void checkCanPaySB(String rechargeId,PW_PayInterface payInterface) {
        // Queries the same quota endpoint as checkCanPay, but leaves the decision to the given
        // interface. order_status 0 shows the server's indulgence text and calls cancelPay("");
        // any other status calls checkPay(""). The parameter shadows the payInterface field, and a
        // network failure or non-200 err calls neither method.
        OkHttpClient client = new OkHttpClient();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("recharge_id", rechargeId);

        Request request = new Request.Builder()
                .url("https://server.example/" + "payment/getIndulgence")
                .post(PW_Util.getRequestBody(paramMap))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("err");
                    if (code == 200) {
                        JSONObject c = jsonObject.getJSONObject("c");
                        // A status of 0 means the recharge is refused, and c.indulgence holds the
                        // text shown to the player as the reason.
                        int order_status = c.getInt("order_status");
                        if (order_status == 0) {
                            String indulgence = jsonObject.getJSONObject("c").getString("indulgence");
                            PW_MainService.getInstance().showToastMessage(indulgence);
                            payInterface.cancelPay("");
                        } else {
                            payInterface.checkPay("");
                        }
                    } else {
                        String msg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 检查是否能够继续充值
     */
    private void checkCanPay(String cp_order_id, int price, String role_id, String role_name, int role_level, String server_id,
                             String product_id, String recharge_id, String product_name, String notify_url) {
        OkHttpClient client = new OkHttpClient();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("recharge_id", recharge_id);

        Request request = new Request.Builder()
                .url("https://server.example/" + "payment/getIndulgence")
                .post(PW_Util.getRequestBody(paramMap))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("err");
                    if (code == 200) {
                        JSONObject c = jsonObject.getJSONObject("c");
                        int order_status = c.getInt("order_status");
                        // Any value other than 0 continues into startPay on this callback thread.
                        if (order_status == 0) {
                            String indulgence = jsonObject.getJSONObject("c").getString("indulgence");
                            PW_MainService.getInstance().showToastMessage(indulgence);
                        } else {
                            startPay(cp_order_id, price, role_id, role_name, role_level, server_id, product_id, recharge_id, product_name, notify_url);
                        }
                    } else {
                        // A non-200 err shows the server msg and does not call startPay, so the
                        // purchase stops here without any callback.
                        String msg = jsonObject.getString("msg");
                        PW_MainService.getInstance().showToastMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 增加累计充值金额
     */
    public void rechargePaySB(int price) {
        // Posts the amount as decimal text, for example 600 as "600". Both the response and a
        // network failure are ignored, so callers get no confirmation that the total changed.
        PW_Util.printMsg("添加累计充值金额:" + price);
        OkHttpClient client = new OkHttpClient();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("price", price + "");

        Request request = new Request.Builder()
                .url("https://server.example/" + "payment/incOrderMoney")
                .post(PW_Util.getRequestBody(paramMap))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }
}
