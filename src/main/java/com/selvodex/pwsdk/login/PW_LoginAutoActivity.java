/*
 * Waits a short delay, then logs in again with the last session's type and credentials read from
 * the "pw_sdk_info" preferences. onCreate loads them and schedules a TimerTask that posts
 * STARTLOGIN to mTimerHandler; replaceAccount instead turns off the "auto_login" preference and
 * posts CANCEL_TIME. The canLogin and canCancel flags make the two outcomes exclusive, because
 * whichever message is handled first disables the other. A login failure or a cancel hands control
 * back to PW_MainService.login() and closes this screen.
 */
package com.selvodex.pwsdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_LoginService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_UserInfo;

import java.util.Timer;
import java.util.TimerTask;

/*
自动登录页面
 */

public class PW_LoginAutoActivity extends Activity {

    /**
     * Message codes for mTimerHandler, not durations.
     */
    private final int CANCEL_TIME = 0;
    private final int STARTLOGIN = 1;

    /**
     * Delay in milliseconds: the login fires about 2.4 s after onCreate unless replaceAccount
     * cancels it first.
     */
    private int delayTime = 2400;

    private String userName;
    private String passWord;
    private String loginType;

    private Timer mTimer;
    private TimerTask mTimerTask;

    private boolean canCancel;
    private boolean canLogin;

    private TextView userNameEdit;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置页面的显示内容
        setContentView(R.layout.pw_login_auto_layout);

        SharedPreferences sharedPreferences = this.getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        userName = sharedPreferences.getString("last_login_username", "");
        passWord = sharedPreferences.getString("last_login_password", "");
        // Defaults to "normal" when no type was saved.
        loginType = sharedPreferences.getString("last_login_type", "normal");

        userNameEdit = findViewById(R.id.pw_auto_login_username_edit);

        // Any type other than "normal" is shown as a WeChat user, and the saved WeChat code
        // becomes the username sent to loginAction.
        if(loginType.equals("normal")) {
            userNameEdit.setText(userName);
        } else {
            userNameEdit.setText("微信用户");
            userName = sharedPreferences.getString("last_login_weixin_code", "");
        }

        canCancel = true;
        canLogin = true;

        mTimer = new Timer();
        startTime();
    }

    /**
     * The timer is stopped first so no new STARTLOGIN is posted after the cancel; commit writes
     * auto_login=false synchronously, before the handler hands back to PW_MainService.login().
     */
    public void replaceAccount(View v) {
        stopTime();
        SharedPreferences local = this.getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = local.edit();
        editor.putBoolean("auto_login", false);
        editor.commit();

        Message message = mTimerHandler.obtainMessage();
        message.what = CANCEL_TIME;
        mTimerHandler.sendMessage(message);
    }

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so
     * handleMessage and both flags are handled on that thread.
     */
    final Handler mTimerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == STARTLOGIN) {
                // Example: at 2.4 s the timer fires with canLogin true, so both flags are cleared
                // and the request is sent; a later replaceAccount tap then finds canCancel false
                // and does nothing.
                if(canLogin) {
                    canLogin = false;
                    canCancel = false;
                    stopTime();
                    //执行操作
                    PW_LoginService.getInstance().loginAction(loginType, userName, passWord, new PW_LoginInterface() {
                        @Override
                        public void loginSuccess(PW_UserInfo user) {
                            finish();
                        }

                        @Override
                        public void loginFail(String info) {
                            // On failure the message is shown, the regular login flow is reopened
                            // through PW_MainService.login(), and this screen closes.
                            PW_MainService.getInstance().showToastMessage(info);
                            PW_MainService.getInstance().login();
                            finish();
                        }
                    }, PW_LoginAutoActivity.this);
                }
            } else if(msg.what == CANCEL_TIME) {
                // Clearing canLogin makes any STARTLOGIN already queued be ignored.
                if(canCancel) {
                    canLogin = false;
                    finish();

                    PW_MainService.getInstance().login();
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Cancels any earlier task before making a new one, because a TimerTask can be scheduled only
     * once; this relies on mTimer having been created in onCreate.
     */
    private void startTime() {
        // 取消现在运行的操作
        if (null != mTimerTask) {
            try{
                mTimerTask.cancel();
                mTimerTask = null;
            }
            catch(Exception e){
            }
        }

        mTimerTask = new TimerTask(){
            @Override
            public void run() {
                Message message = mTimerHandler.obtainMessage();
                message.what = STARTLOGIN;
                mTimerHandler.sendMessage(message);
            }
        };

        if(canLogin) {
            mTimer.schedule(mTimerTask, delayTime);
        }
    }

    /**
     * Both objects are set to null after cancelling, so a second call does nothing.
     */
    private void stopTime() {
        //取消执行操作
        if(null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        //停止定时器
        if(null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    //物体按键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the countdown can end only through login or replaceAccount.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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

    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }
}
