/*
 * Robolectric walkthroughs of the account screens, driven through SdkTestBase helpers:
 * registration with its terms, forgotten-password reset, password change and the privacy clause.
 * Each step clicks or types into a real activity, then checks the toast shown, the next screen
 * opened and the form fields the server received. Failures come from making the server drop a
 * request or answer with an error message.
 */
package com.selvodex.pwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.forget.PW_ForgetPWInterface;
import com.selvodex.pwsdk.forget.PW_ForgetPasswordActivity;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.register.PW_RegisterActivity;
import com.selvodex.pwsdk.secrecy.PW_SecrecyClauseActivity;
import com.selvodex.pwsdk.service.PW_PassWordService;
import com.selvodex.pwsdk.terms.PW_TermsServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registration (with its terms), forgotten password, privacy clause. */
public class AccountScreensTest extends SdkTestBase {

    @Test
    public void registerWithAnSmsCodeThenBackToLogin() {
        init();
        main.loginSDK(cb, cb);
        PW_LoginActivity login = open(PW_LoginActivity.class);
        click(login, R.id.pw_login_registerBtn);
        // The thread count for this screen's name is taken before it starts, so the end of the
        // test can check that its countdown thread has ended.
        long tickers = threads(PW_RegisterActivity.class.getName());
        // The register screen is built from the intent the login screen started and driven through
        // setup.
        ActivityController<PW_RegisterActivity> screen = Robolectric.buildActivity(PW_RegisterActivity.class,
                started(PW_RegisterActivity.class)).setup();
        PW_RegisterActivity r = screen.get();
        assertFinishing(login);

        // Missing phone numbers are refused first: a code request with no phone, then a register
        // with no phone.
        click(r, R.id.pw_code_btn);
        toast("请输入正确的手机号");
        click(r, R.id.regBtn);
        toast("请输入有效的手机号");
        type(r, R.id.pw_register_phone_edit, "13800138000");
        click(r, R.id.pw_code_btn);
        TextView sms = r.findViewById(R.id.pw_code_btn);
        assertFalse(sms.isEnabled());
        // The countdown starts at 60s and may already have ticked once.
        assertTrue(sms.getText().toString().matches("(59|60)s"));
        // The code request is tagged with action=register.
        assertEquals("register", request("account/getSmsCode").get("action"));
        toast("验证码已发送");

        // The terms link opens PW_TermsServiceActivity, and its close button finishes it.
        click(r, R.id.pw_check_terms_service);
        PW_TermsServiceActivity terms = open(PW_TermsServiceActivity.class);
        click(terms, R.id.pw_terms_service_closeBtn);
        assertFinishing(terms);

        // Each bad field gets its own toast, checked in this order: code, password format,
        // mismatch, unchecked terms.
        click(r, R.id.regBtn);
        toast("请输入正确的验证码");
        type(r, R.id.pw_register_smsCode_edit, "1234");
        click(r, R.id.regBtn);
        toast("密码格式不正确");
        type(r, R.id.pw_register_PW_edit, "pw123456");
        type(r, R.id.pw_register_againPW_edit, "pw654321");
        click(r, R.id.regBtn);
        toast("两次密码不一致");
        type(r, R.id.pw_register_againPW_edit, "pw123456");
        click(r, R.id.regBtn);
        toast("请同意服务条款");
        ((CheckBox) r.findViewById(R.id.pw_check_box)).setChecked(true);
        click(r, R.id.regBtn);
        // On success, the login screen opens again and the phone, code and password are sent to
        // account/registerPhone.
        open(PW_LoginActivity.class);
        Map<String, String> q = request("account/registerPhone");
        assertEquals("13800138000", q.get("phone"));
        assertEquals("1234", q.get("code"));
        assertEquals("pw123456", q.get("password"));
        assertFinishing(r);
        // Destroying the screen must stop its countdown, so the thread count returns to its value
        // from before the screen started.
        screen.pause().stop().destroy();
        waitFor(() -> threads(PW_RegisterActivity.class.getName()) == tickers, "the countdown's thread to end");
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        init();
        main.loginSDK(cb, cb);
        PW_LoginActivity login = open(PW_LoginActivity.class);
        // pw_forgetTv1 opens the forgotten-password screen.
        click(login, R.id.pw_forgetTv1);
        PW_ForgetPasswordActivity f = open(PW_ForgetPasswordActivity.class);
        // Confirming with an empty account is refused first.
        click(f, R.id.pw_forget_confirm_btn);
        toast("请输入帐号");
        type(f, R.id.pw_forget_phone_edit, "13800138000");
        click(f, R.id.pw_forget_code_btn);
        toast("验证码发送成功");
        assertEquals("reset", request("account/getSmsCode").get("action"));
        assertEquals("sdk-server.example", server.hosts("account/getSmsCode").get(0));
        type(f, R.id.pw_forget_username_edit, "alice");
        type(f, R.id.pw_forget_smsCode_edit, "5678");
        type(f, R.id.pw_forget_PW_edit, "new12345");
        type(f, R.id.pw_forget_againPW_edit, "new12345");
        // A dropped request shows 重置密码失败 and keeps the screen open for a retry.
        server.drop("account/forgetPass", true);
        click(f, R.id.pw_forget_confirm_btn);
        toast("重置密码失败");
        assertFalse(f.isFinishing());
        server.drop("account/forgetPass", false);
        // Once the server answers again, success shows its toast, reopens login and finishes this
        // screen.
        click(f, R.id.pw_forget_confirm_btn);
        toast("忘记密码重新设置成功");
        open(PW_LoginActivity.class);
        assertFinishing(f);
        Map<String, String> q = request("account/forgetPass");
        assertEquals("alice", q.get("username"));
        assertEquals("5678", q.get("code"));
        // The repeated password is sent as repassword.
        assertEquals("new12345", q.get("repassword"));

        // two requests at once: each callback hears its own
        List<String> answered = new CopyOnWriteArrayList<>();
        // Two calls run at once with separate callbacks, and each success must reach its own
        // callback, so shared callback state would show up as a duplicate or missing name.
        for (String name : new String[]{"bob", "carol"}) {
            PW_PassWordService.getInstance().forgetPasswordAct(name, "13800138000", "5678", "new12345", "new12345",
                    new PW_ForgetPWInterface() {
                        @Override
                        public void resetPWSuccess() {
                            answered.add(name);
                        }

                        @Override
                        public void resetPWFailure() {
                        }
                    });
        }
        waitFor(() -> answered.size() == 2, "both answers");
        assertTrue(answered.containsAll(Arrays.asList("bob", "carol")));

        // resetPasswordAct takes no callback, so its outcome is seen only through toasts: success,
        // the server's own error text passed through, and a dropped request.
        PW_PassWordService.getInstance().resetPasswordAct("alice", "old12345", "new12345", "new12345");
        assertEquals("old12345", request("account/resetPswd").get("old_password"));
        toast("密码修改成功");
        server.fail("account/resetPswd", "原密码错误");
        PW_PassWordService.getInstance().resetPasswordAct("alice", "bad12345", "new12345", "new12345");
        toast("原密码错误");
        server.drop("account/resetPswd", true);
        PW_PassWordService.getInstance().resetPasswordAct("alice", "old12345", "new12345", "new12345");
        toast("密码修改失败");
    }

    @Test
    public void privacyClauseClosesWithEitherButton() {
        // Either button id finishes the clause screen; each id gets a fresh activity.
        for (int id : new int[]{R.id.pw_secrecy_clause_closeBtn, R.id.pw_know_btn}) {
            PW_SecrecyClauseActivity s = Robolectric.buildActivity(PW_SecrecyClauseActivity.class).setup().get();
            click(s, id);
            assertFinishing(s);
        }
    }
}
