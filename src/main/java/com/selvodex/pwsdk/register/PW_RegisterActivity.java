/*
 * Drives the phone registration screen: the user enters a phone number, an SMS code and the
 * password twice, then accepts the terms. Sending a code starts a 60-second cooldown that is kept
 * in the "pw_sdk_info" preferences, so it survives reopening the screen. A background thread posts
 * a message to the handler every 200 ms until the activity is destroyed, and the handler repaints
 * the countdown on the UI thread. Registering goes through PW_RegisterService. On success, and
 * also on the back button, closeActivity finishes the screen and starts a PW_MainService login on
 * a new thread.
 */
package com.selvodex.pwsdk.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_RegisterService;
import com.selvodex.pwsdk.terms.PW_TermsServiceActivity;

public class PW_RegisterActivity extends Activity {

    public EditText phoneEdit;
    public EditText codeEdit;
    public EditText pwEdit1;
    public EditText pwEdit2;
    private TextView smsBtn;
    private CheckBox checkBox;

    private ProgressDialog waitingDialog;
    private ImageButton registPwShowBtn;
    /**
     * True while the first password field is masked. It starts true, matching the pw_password_show
     * icon set in onCreate.
     */
    private Boolean showPw = true;

    /**
     * Epoch-millis time at which a new SMS code may be requested; loaded from preferences in
     * onCreate, 0 if never set.
     */
    private Long nextSmsTime = null;
    /**
     * Runs on the thread that created the activity, so refreshCodeBtn can touch views even though
     * the ticks come from a worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 99) {

            } else {
                refreshCodeBtn();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_regist_layout);

        this.phoneEdit = findViewById(R.id.pw_register_phone_edit);
        this.codeEdit = findViewById(R.id.pw_register_smsCode_edit);
        this.pwEdit1 = findViewById(R.id.pw_register_PW_edit);
        this.pwEdit2 = findViewById(R.id.pw_register_againPW_edit);
        this.smsBtn = findViewById(R.id.pw_code_btn);
        this.checkBox = findViewById(R.id.pw_check_box);
        this.registPwShowBtn = findViewById(R.id.pw_regist_password_show);
        registPwShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));

        SharedPreferences sp = getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        // Reading the saved deadline before the first refreshCodeBtn makes a cooldown started on
        // an earlier visit still apply.
        nextSmsTime = sp.getLong("next_sms_time", 0L);

        refreshCodeBtn();

        // Polls every 200 ms so the seconds label updates promptly. The loop ends only once
        // isDestroyed() turns true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    try {
                        Thread.sleep(200);
                        handler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();


        //判断防沉迷模式下去除条框勾选
        RelativeLayout tiaokuangNode = findViewById(R.id.pw_tiaokuang_node);
        // In indulge mode the terms row is hidden, and judgeIsCanRegist skips the checkbox
        // requirement in that mode.
        if (PW_MainService.getInstance().isIndulge)
            tiaokuangNode.setVisibility(View.GONE);

    }

    /**
     * Single click handler dispatching on view id. Each clear button empties only its own field,
     * and the back button goes through closeActivity, which also triggers a login.
     */
    public void registOnclickAct(View view) {
        int id = view.getId();
        if (id == R.id.pw_code_btn) {
            sendCodeAction();
        } else if (id == R.id.phone_cancel_btn) {
            PW_RegisterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    phoneEdit.setText("");
                }
            });
        } else if (id == R.id.password_cancel_btn) {
            PW_RegisterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pwEdit1.setText("");
                }
            });
        } else if (id == R.id.pw_regist_password_show) {
            refreshShowPassWord();
        } else if (id == R.id.pw_cancel_btn) {
            PW_RegisterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pwEdit2.setText("");
                }
            });
        } else if (id == R.id.backBtn) {
            closeActivity();
        } else if (id == R.id.regBtn) {
            judgeIsCanRegist();
        } else if (id == R.id.pw_check_terms_service) {
            startActivity(new Intent(PW_RegisterActivity.this, PW_TermsServiceActivity.class));
        } else if (id == R.id.code_cancel_btn) {
            PW_RegisterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    codeEdit.setText("");
                }
            });
        }
    }

    /**
     * Checks the trimmed inputs in a fixed order and stops at the first problem, showing one
     * toast. Only lengths are tested: phone at least 11 characters, code at least 4, password at
     * least 8 and equal to the repeat. So "abcdefgh" entered twice passes. Registration is sent
     * only when the terms box is ticked or indulge mode is on.
     */
    private void judgeIsCanRegist() {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        String pw1 = pwEdit1.getText().toString().trim();
        String pw2 = pwEdit2.getText().toString().trim();
        if (phone.length() < 11) {
            PW_MainService.getInstance().showToastMessage("请输入有效的手机号");
        } else if (code.length() < 4) {
            PW_MainService.getInstance().showToastMessage("请输入正确的验证码");
        } else if (pw1.length() < 8) {
            PW_MainService.getInstance().showToastMessage("密码格式不正确");
        } else if (!pw1.equals(pw2)) {
            PW_MainService.getInstance().showToastMessage("两次密码不一致");
        }else if(checkBox.isChecked() || PW_MainService.getInstance().isIndulge){
            PW_RegisterService.getInstance().registerAction(phone,code, pw1, new PW_RegisterInterface() {
                @Override
                public void registerSuccess() {
                    // The success callback may arrive off the UI thread, so closing is posted to
                    // the UI thread.
                    PW_RegisterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeActivity();
                        }
                    });
                }

                @Override
                public void registerFail(String msg) {
                    PW_MainService.getInstance().showToastMessage(msg);
                }
            });
        }else{
            PW_MainService.getInstance().showToastMessage("请同意服务条款");

        }
    }

    /**
     * Unlike registration, the phone is not trimmed here, so surrounding spaces count toward the
     * 11 characters.
     */
    private void sendCodeAction() {
        hideKeyBroad();
        String phone = phoneEdit.getText().toString();
        if (phone.length() < 11) {
            PW_MainService.getInstance().showToastMessage("请输入正确的手机号");
        } else {
            // The cooldown starts before the request is sent, so a failed send still leaves the
            // button disabled for the full 60 seconds.
            smsBtnSendSuccess();
            PW_RegisterService.getInstance().smsCodeAction(phone, new PW_SmsCodeInterface() {
                @Override
                public void success() {
                    PW_MainService.getInstance().showToastMessage("验证码已发送");
                }

                @Override
                public void fail(String errStr) {
                    PW_MainService.getInstance().showToastMessage(errStr);
                }
            });
        }

    }

    /**
     * Enables the button once the deadline has passed, otherwise shows whole seconds left,
     * truncated. Example: 59,500 ms left gives "59s", and 500 ms left gives "0s" with the button
     * still disabled until the deadline is reached.
     */
    private void refreshCodeBtn() {
        long now = System.currentTimeMillis();
        if (nextSmsTime <= now) {
            smsBtn.setEnabled(true);
            smsBtn.setText("获取验证码");
        } else {
            int seconds = (int) ((nextSmsTime - now) / 1000L);
            smsBtn.setText(seconds + "s");
            smsBtn.setEnabled(false);
        }
    }

    /**
     * Persists now + 60,000 ms with a synchronous commit before updating the field, so the saved
     * and in-memory deadlines match when the label is redrawn.
     */
    private void smsBtnSendSuccess() {
        smsBtn.setEnabled(false);
        long nextTime = System.currentTimeMillis() + 60000L;
        SharedPreferences sp = getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("next_sms_time", nextTime);
        ed.commit();
        nextSmsTime = nextTime;
        refreshCodeBtn();
    }

    /**
     * Toggles masking of the first password field only; the repeat field keeps its own input type.
     */
    private void refreshShowPassWord() {

        PW_RegisterActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showPw) {
                    registPwShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_eye_open));
                    pwEdit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPw = false;
                } else {
                    registPwShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));
                    pwEdit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPw = true;
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing both the down and up back events keeps the system from finishing the screen.
        // The in-layout back button is the only way out short of registering.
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

    /**
     * The keyboard is hidden first, while a focused view still exists. The login call runs on its
     * own thread rather than the UI thread.
     */
    private void closeActivity() {
        hideKeyBroad();
        finish();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PW_MainService.getInstance().login();
            }
        }).start();
    }

    /**
     * getCurrentFocus() is null when nothing is focused, so there is no keyboard to hide.
     */
    private void hideKeyBroad() {
        View view = this.getCurrentFocus();
        if (view == null)
            return;
        if (view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Passing 0, 0 right after finishing removes the exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }
}
