/*
 * Shows the prompt for a guest account after login and decides whether the user may continue
 * without binding. onCreate checks PW_MainService's isIndulge flag and the user's
 * indulgence_is_login value and stores the outcome in isCanLogin. The confirm button either
 * completes login or clears the session and restarts login. The bind button moves to
 * PW_TouristBindByPhoneActivity. Back is blocked, so the buttons are the only way out.
 */
package com.selvodex.pwsdk.bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

public class PW_TouristBindActivity extends Activity {

    private TextView okLabel;
    private TextView tipsLabel;
    /**
     * Set once in onCreate and read by the confirm button. False means the user must log in again
     * instead of continuing.
     */
    private boolean isCanLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_tourist_bind_layout);
        tipsLabel = findViewById(R.id.pw_tourist_tips_label);
        okLabel = findViewById(R.id.pw_tourist_ok_des);
        isCanLogin = true;
        // Continuing is refused only when isIndulge is on and indulgence_is_login is anything but
        // 1. In that case the confirm label changes to "返回登录" and the server's indulgence text is
        // shown. Otherwise the tip stays hidden.
        if(PW_MainService.getInstance().isIndulge && PW_MainService.getInstance().getPwUserInfo().indulgence_is_login!=1){
            isCanLogin = false;
            okLabel.setText("返回登录");
            tipsLabel.setText(PW_MainService.getInstance().getPwUserInfo().indulgence);
            tipsLabel.setVisibility(View.VISIBLE);
        }else{
            tipsLabel.setVisibility(View.GONE);
        }
    }

    public void onClickAct(View view){
        final int id = view.getId();
        if(id==R.id.pw_confirm_btn){
            // The screen closes first, then the service call runs.
            this.finish();
            if(isCanLogin){
                PW_MainService.getInstance().loginSuccess();
            }else{
                Context mContext = PW_MainService.getInstance().getContext();
                // commit() writes synchronously, so auto_login is already false when login() runs
                // after the user info is cleared.
                SharedPreferences.Editor sh = mContext.getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE).edit();
                sh.putBoolean("auto_login", false);
                sh.commit();
                // The stored user info is cleared after auto_login is turned off and before
                // login() starts the login flow again.
                PW_MainService.getInstance().setPwUserInfo(null);
                PW_MainService.getInstance().login();
            }

        }else if(id==R.id.pw_tourist_bind_btn){
            // This screen finishes after launching the phone-binding form, so it is not left
            // underneath.
            Intent intent = new Intent(PW_TouristBindActivity.this,PW_TouristBindByPhoneActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
        }else{
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations makes the screen vanish without a transition.
        this.overridePendingTransition(0, 0);
    }
}
