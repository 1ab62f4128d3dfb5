/*
 * Tests the payment flow: the checks pay makes before opening anything, the pay web page and the
 * wallet links it hands off, closing it, review mode, and the other PW_PayService calls. The pay
 * helper sends one fixed order and varies only the cp order number. Each test first arranges the
 * server's init and user fields and logs in. It then calls pay or a service method and checks
 * toasts, started activities, callback events and recorded requests.
 */
package com.selvodex.pwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.bind.PW_TouristBindActivity;
import com.selvodex.pwsdk.bind.PW_TouristBindByPhoneActivity;
import com.selvodex.pwsdk.pay.PW_PayWebActivity;
import com.selvodex.pwsdk.realname.PW_RealNameActivity;
import com.selvodex.pwsdk.realname.PW_TipsGameTimeActivity;
import com.selvodex.pwsdk.service.PW_PayService;

import org.junit.Test;

import java.util.Map;

/** Pay (gates, pay page, wallets, close, review mode, verification) and the other payment calls. */
public class PayTest extends SdkTestBase {

    /**
     * 600 is the amount that reappears in the purchase report logged later.
     */
    private void pay(String cpOrderNo) {
        main.pay(cpOrderNo, 600, "元宝", "60元宝", 1, "p1", "ext", "https://game.example/notify", "r1", "s1");
    }

    @Test
    public void payGates() throws Exception {
        server.init.put("indulge", 1);
        init();
        // Before any login, pay refuses with a toast asking to log in again.
        pay("g0");
        toast("帐号信息不存在，请重新登录");

        server.user("t4").put("login_status_action", 4);
        login("t4");
        started(PW_TouristBindActivity.class);
        // A tourist is sent to the phone-bind screen, and an unnamed user back to real-name entry.
        pay("g4");
        toast("游客不能充值,请绑定账号");
        started(PW_TouristBindByPhoneActivity.class);

        server.user("t3").put("login_status_action", 3);
        login("t3");
        started(PW_RealNameActivity.class);
        pay("g3");
        toast("充值请实名认证");
        started(PW_RealNameActivity.class);

        // For action 2, pay asks payment/getIndulgence first. order_status 0 refuses with the
        // server's text and 1 lets the pay page open, so two checks are made.
        server.user("t2").put("login_status_action", 2).put("order_status", 0).put("indulgence", "未满16周岁单次充值不得超过50元");
        login("t2");
        started(PW_TipsGameTimeActivity.class);
        pay("g2");
        toast("未满16周岁单次充值不得超过50元");
        assertFalse(wasStarted(PW_PayWebActivity.class));
        server.user("t2").put("order_status", 1);
        pay("g2b");
        started(PW_PayWebActivity.class);
        assertEquals(2, server.requests("payment/getIndulgence").size());
    }

    @Test
    public void payPageWalletsCloseAndVerification() throws Exception {
        server.init.put("toutiao_app_id", "tt1").put("toutiao_app_channel", "ttc");
        init();
        login("buyer");
        event("login " + id("buyer"));
        main.setPayCallback(cb);

        pay("cp1");
        PW_PayWebActivity w = open(PW_PayWebActivity.class);
        String url = shadowOf((WebView) w.findViewById(R.id.pw_pay_web)).getLastLoadedUrl();
        // The pay URL starts with the cp order id and carries the game ids, the client secret
        // under client_screct, and the token.
        assertTrue(url, url.startsWith("https://admin.example/Public/pay?cp_order_id=cp1&"));
        assertTrue(url, url.contains("&game_id=101&game_pack_id=202&client_screct=secret&token=" + main.getPwUserInfo().token + "&"));
        // Closing the page reports cancelPay for that order.
        click(w, R.id.pw_pay_web_close_btn);
        event("cancelPay cp1");
        assertFinishing(w);

        // Each case holds an order number, the wallet link the page tries to load, and whether the
        // purchase report says paid; only cp3 is marked paid on the server.
        String[][] cases = {{"cp2", "weixin://wap/pay?prepayid=2", "false"}, {"cp3", "alipays://platformapi/startapp?id=3", "true"}};
        server.markPaid("cp3");
        for (String[] c : cases) {
            pay(c[0]);
            w = open(PW_PayWebActivity.class);
            WebView web = w.findViewById(R.id.pw_pay_web);
            // The WebView client takes over wallet links and starts an ACTION_VIEW intent with the
            // link.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c[1]));
            Intent wallet = started(i -> c[1].equals(i.getDataString()), "wallet " + c[1]);
            assertEquals(Intent.ACTION_VIEW, wallet.getAction());
            // After a wallet hand-off, closing reports checkPay, verifies the order through
            // payment/verifyPay and logs the purchase report.
            click(w, R.id.pw_pay_web_close_btn);
            event("checkPay " + c[0]);
            waitFor(() -> logged("AppLog", "onEventPurchase null ¥ " + c[2] + " 600"), "purchase report " + c[2]);
            assertEquals(c[0], request("payment/verifyPay").get("cp_order_id"));
        }
    }

    @Test
    public void reviewModePostsASimulatedOrder() throws Exception {
        // is_review makes pay post a simulated wechat order to payment/order_test instead of
        // opening the pay page, and a refusal shows the server's message.
        server.init.put("is_review", 1);
        init();
        login("reviewer");
        pay("rv1");
        Map<String, String> o = request("payment/order_test");
        assertEquals("rv1", o.get("cp_order_id"));
        assertEquals("wechat", o.get("pay_channel"));
        assertFalse(wasStarted(PW_PayWebActivity.class));
        server.fail("payment/order_test", "审核服订单失败");
        pay("rv2");
        toast("审核服订单失败");
    }

    @Test
    public void otherPaymentCalls() throws Exception {
        server.init.put("toutiao_app_id", "tt1").put("toutiao_app_channel", "ttc");
        init();
        login("shop");
        PW_PayService ps = PW_PayService.getInstance();
        // getPayOrderId posts payment/order and calls back an id beginning with PO; a refusal
        // gives a generic toast and the failed event.
        ps.getPayOrderId("cp9", "r1", "勇者", 30, "s1", "p1", "rc1", "元宝", "https://game.example/notify", "alipay", cb);
        waitFor(() -> cb.events.stream().anyMatch(e -> e.startsWith("order PO")), "order id");
        assertEquals("alipay", request("payment/order").get("pay_channel"));
        server.fail("payment/order", "下单太频繁");
        ps.getPayOrderId("cp10", "r1", "勇者", 30, "s1", "p1", "rc1", "元宝", "https://game.example/notify", "alipay", cb);
        toast("下单失败");
        event("failed");

        // huaweiPayNotify reports consumed. A refused payNotify shows a fixed toast, not the
        // server's message.
        ps.huaweiPayNotify("inapp-data", "sig", cb);
        event("consumed");
        assertEquals("inapp-data", request("payment/huaweiNotify").get("inapp_data"));
        server.fail("payment/payNotify", "签名错误");
        ps.payNotify("oppo", "ext", "inapp-data", "sig", cb);
        toast("请求发货失败2");
        assertEquals("oppo", request("payment/payNotify").get("channel"));

        // checkCanPaySB calls back checkPay with an empty order when payment is allowed, and shows
        // the server's message plus cancelPay when order_status is 0.
        ps.checkCanPaySB("rc1", cb);
        event("checkPay ");
        server.user("shop").put("order_status", 0).put("indulgence", "本月充值已达上限");
        ps.checkCanPaySB("rc1", cb);
        toast("本月充值已达上限");
        event("cancelPay ");

        // rechargePaySB sends the amount as price, and simulationToutiaoPay posts the token to
        // toutiaoReturn.
        ps.rechargePaySB(600);
        assertEquals("600", request("payment/incOrderMoney").get("price"));
        ps.simulationToutiaoPay();
        assertEquals(main.getPwUserInfo().token, request("account/toutiaoReturn").get("token"));
    }
}
