/*
 * Form that binds a guest account to a phone number, an SMS code and a password. The code button
 * validates the phone, starts a 60-second lockout stored in nextSmsTime, and asks
 * PW_RegisterService to send the SMS. A background thread posts to handler every 200 ms, and
 * handler redraws the countdown on the main thread. The bind button checks minimum lengths, then
 * calls PW_TouristBindService.startBind on a worker thread, and the form closes when the service
 * calls confirmBind. Back is blocked, so the user leaves only through the close button or a
 * confirmed bind.
 */
package com.selvodex.pwsdk.bind;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.register.PW_SmsCodeInterface;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_RegisterService;
import com.selvodex.pwsdk.service.PW_TouristBindService;

public class PW_TouristBindByPhoneActivity extends Activity implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private ImageButton bindBtn;
    private ImageButton closeBtn;
    private TextView smsBtn;
    private ImageButton showPWBtn;
    /**
     * True while the password is masked. It starts true to match the initial pw_password_show
     * icon, and refreshShowPassWord flips it.
     */
    private boolean showPw = true;
    /**
     * Wall-clock time in milliseconds at which the code button unlocks. The starting value of 0 is
     * already in the past, so the button starts enabled.
     */
    private Long nextSmsTime = 0L;

    private ImageButton phoneCancelBtn;
    private ImageButton codeCancelBtn;
    private ImageButton passWordCancelBtn;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_tourist_bind_by_phone_layout);

        initBtnInfo();

    }

    private void initBtnInfo(){
        phoneEdit = findViewById(R.id.pw_bind_phone_edit);
        passwordEdit = findViewById(R.id.pw_bind_PW_edit);
        codeEdit = findViewById(R.id.pw_bind_smsCode_edit);
        closeBtn = findViewById(R.id.pw_bind_backBtn);
        bindBtn = findViewById(R.id.pw_bind_Btn);
        smsBtn = findViewById(R.id.pw_bind_code_btn);
        showPWBtn = findViewById(R.id.pw_bind_password_show);
        phoneCancelBtn = findViewById(R.id.pw_bind_phone_cancel_btn);
        codeCancelBtn = findViewById(R.id.pw_bind_code_cancel_btn);
        passWordCancelBtn = findViewById(R.id.pw_bind_password_cancel_btn);


        closeBtn.setOnClickListener(this);
        bindBtn.setOnClickListener(this);
        smsBtn.setOnClickListener(this);
        showPWBtn.setOnClickListener(this);

        phoneCancelBtn.setOnClickListener(this);
        codeCancelBtn.setOnClickListener(this);
        passWordCancelBtn.setOnClickListener(this);

        showPWBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));


        // nextSmsTime is still 0 here, so this call enables the button and shows "获取验证码".
        refreshCodeBtn();

        // Posts a message every 200 ms so the handler redraws the countdown on the main thread,
        // until the screen is destroyed.
        new Thread (new Runnable() {
            @Override
            public void run() {
                // The loop ends only once the activity is destroyed. Because it sleeps before
                // sending, one more message can still arrive up to 200 ms after destruction.
                while (!isDestroyed()) {
                    try {
                        Thread.sleep(200);
                        // handler is an instance field initialized at construction, so it is
                        // already set when this thread starts from onCreate.
                        handler.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pw_bind_backBtn){
            finish();
            PW_TouristBindService.getInstance().startOpenActivity();
        }else if (id == R.id.pw_bind_Btn){
            judgeIsCanBind();
        }else if (id == R.id.pw_bind_code_btn){
            sendCodeAction();
        }else if (id == R.id.pw_bind_password_show){
            refreshShowPassWord();
        }else if(id==R.id.pw_bind_phone_cancel_btn){
            // Clicks are delivered on the main thread, so runOnUiThread runs the clear
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PW_TouristBindByPhoneActivity.this.phoneEdit.setText("");
                }
            });
        }else if(id==R.id.pw_bind_code_cancel_btn){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PW_TouristBindByPhoneActivity.this.codeEdit.setText("");
                }
            });
        }else if(id==R.id.pw_bind_password_cancel_btn){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PW_TouristBindByPhoneActivity.this.passwordEdit.setText("");
                }
            });
        }


    }

    private void sendCodeAction(){
        hideKeyBroad();
        final String phone = phoneEdit.getText().toString();
        // Only the minimum length is checked. Longer input and input that isn't digits still pass.
        if (phone.length() < 11){
            PW_MainService.getInstance().showToastMessage("请输入正确的手机号");
        }else {
            // The countdown starts before the request is made, so the button stays locked for 60 s
            // even if sending fails. The fail callback only shows the error.
            smsBtnSendSuccess();
            PW_RegisterService.getInstance().smsCodeBindAction(phone, new PW_SmsCodeInterface() {
                @Override
                public void success() {
                    PW_MainService.getInstance().showToastMessage("验证码已发送");
                }

                @Override
                public void fail(String error) {
                    PW_MainService.getInstance().showToastMessage(error);
                }
            });
        }
    }

    private void refreshCodeBtn (){
        long currentT = System.currentTimeMillis();
        if (nextSmsTime <= currentT){
            smsBtn.setEnabled(true);
            smsBtn.setText("获取验证码");
        }else {
            // Integer division truncates the remaining time. For example, 59,800 ms left shows
            // "59s", and the last partial second shows "0s" until nextSmsTime passes and the
            // button re-enables.
            int sec = (int)((nextSmsTime - currentT) / 1000);
            smsBtn.setText(sec + "s");
            smsBtn.setEnabled(false);
        }
    }



    private void smsBtnSendSuccess(){
        smsBtn.setEnabled(false);
        // 1 × 60 × 1000 = 60,000 ms, a 60-second lockout.
        nextSmsTime = System.currentTimeMillis() + 1 * 60 * 1000;
        refreshCodeBtn();
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Any message except what == 66 refreshes the button. The ticker thread always sends
            // what == 0.
            if (msg.what != 66){
                refreshCodeBtn();
            }
        }
    };



    private void refreshShowPassWord(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the password is masked, switch to the visible-password input type and the
                // open-eye icon. Otherwise switch back to masked input and the pw_password_show
                // icon.
                if (PW_TouristBindByPhoneActivity.this.showPw){
                    showPWBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_eye_open));
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPw = false;
                }else {
                    showPWBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPw = true;
                }
            }
        });

    }

    /**
     * Checks run in order and stop at the first failure: phone length at least 11, trimmed
     * password at least 8, code at least 4. For example, a 10-character phone shows the phone
     * toast even if the other fields are also short.
     */
    private void judgeIsCanBind(){
        final String loginName = phoneEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        final String code = codeEdit.getText().toString().trim();

        if (loginName.length()<11){
            PW_MainService.getInstance().showToastMessage("请输入有效的手机号");
        }else if (password.length()<8){

            PW_MainService.getInstance().showToastMessage("请输入8到18位有效字符");
        }else if (code.length()<4){
            PW_MainService.getInstance().showToastMessage("请输入四位有效验证码");
        }else {
            // startBind is called off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PW_TouristBindService.getInstance().startBind(password, loginName, code, new PW_TouristBindInterface() {
                        @Override
                        public void confirmBind() {
                            // A confirmed bind closes the form. cancelBind leaves it open so the
                            // user can correct the input.
                            finish();
                        }

                        @Override
                        public void cancelBind() {

                        }
                    });
                }
            }).start();

        }




    }

    //隐藏键盘
    private void hideKeyBroad (){
        // With no focused view there is no window token, so there is no keyboard to hide.
        if (getCurrentFocus() == null){
            return;
        }
        if (getCurrentFocus().getWindowToken() != null){
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed on key down and key up. The close button and a confirmed bind are the
        // only exits.
        if(keyCode == KeyEvent.KEYCODE_BACK){

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){

            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Suppresses the closing animation.
        this.overridePendingTransition(0, 0);
    }
}
