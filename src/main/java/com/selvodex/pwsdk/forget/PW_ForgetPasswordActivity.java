/*
 * A password-reset screen whose single click handler dispatches by view id to sending an SMS code,
 * submitting the reset, or leaving. Validation checks the fields in a fixed order and shows a
 * toast for the first problem only. A valid form goes to PW_PassWordService with a callback that
 * arrives on a worker thread. Leaving always goes through closeActivity, which hides the keyboard,
 * finishes and asks PW_MainService to log in again; Back is consumed.
 */
package com.selvodex.pwsdk.forget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_PassWordService;

/*
 忘记密码页：短信验证码重置密码，完成或返回后回到登录页
 */
public class PW_ForgetPasswordActivity extends Activity {

    public EditText usernameEdit;
    public EditText phoneEdit;
    public EditText codeEdit;
    public EditText pwEdit1;
    public EditText pwEdit2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The immersive flags are set on the decor view before the content is inflated, hiding the
        // status and navigation bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_forget_password_layout);

        this.usernameEdit = findViewById(R.id.pw_forget_username_edit);
        this.phoneEdit = findViewById(R.id.pw_forget_phone_edit);
        this.codeEdit = findViewById(R.id.pw_forget_smsCode_edit);
        this.pwEdit1 = findViewById(R.id.pw_forget_PW_edit);
        this.pwEdit2 = findViewById(R.id.pw_forget_againPW_edit);
    }

    public void forgetOnclickAct(View view) {
        // Ids not listed here fall through and do nothing.
        int id = view.getId();
        if (id == R.id.pw_forget_code_btn) {
            sendCodeAction();
        } else if (id == R.id.pw_forget_confirm_btn) {
            judgeIsCanReset();
        } else if (id == R.id.pw_forget_back_btn) {
            closeActivity();
        }
    }

    private void sendCodeAction() {
        hideKeyBroad();
        String phone = phoneEdit.getText().toString().trim();
        // Only the trimmed length is tested, not the characters: a 10-character entry is refused,
        // and any entry of 11 or more is sent.
        if (phone.length() < 11) {
            PW_MainService.getInstance().showToastMessage("请输入正确的手机号");
        } else {
            PW_PassWordService.getInstance().sendCodeAct(phone);
        }
    }

    private void judgeIsCanReset() {
        String username = usernameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        String pw1 = pwEdit1.getText().toString().trim();
        String pw2 = pwEdit2.getText().toString().trim();
        // The first failing check wins: with a 3-character code the code toast shows and the
        // passwords are never checked.
        if (TextUtils.isEmpty(username)) {
            PW_MainService.getInstance().showToastMessage("请输入帐号");
        } else if (phone.length() < 11) {
            PW_MainService.getInstance().showToastMessage("请输入有效的手机号");
        } else if (code.length() < 4) {
            PW_MainService.getInstance().showToastMessage("请输入正确的验证码");
        } else if (pw1.length() < 8) {
            PW_MainService.getInstance().showToastMessage("密码格式不正确");
        } else if (!pw1.equals(pw2)) {
            PW_MainService.getInstance().showToastMessage("两次密码不一致");
        } else {
            hideKeyBroad();
            // The result arrives on an OkHttp worker thread; the service toasts the success.
            PW_PassWordService.getInstance().forgetPasswordAct(username, phone, code, pw1, pw2, new PW_ForgetPWInterface() {
                @Override
                public void resetPWSuccess() {
                    // The success callback comes on a worker thread. The close, which hides the
                    // keyboard and finishes the activity, is therefore posted to the UI thread.
                    PW_ForgetPasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeActivity();
                        }
                    });
                }

                @Override
                public void resetPWFailure() {
                    // Only a toast is shown, so the form stays filled for another try.
                    PW_MainService.getInstance().showToastMessage("重置密码失败");
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is swallowed on this screen
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void closeActivity() {
        hideKeyBroad();
        // finish comes first; the login request then runs on a new thread, not on the UI thread.
        finish();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PW_MainService.getInstance().login();
            }
        }).start();
    }

    private void hideKeyBroad() {
        View view = this.getCurrentFocus();
        // When nothing has focus there is no keyboard window to hide.
        if (view == null)
            return;
        if (view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, it turns off the exit animation, as PW_UserInfoActivity does.
        overridePendingTransition(0, 0);
    }
}
