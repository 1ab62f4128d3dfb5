/*
 * A real-name verification screen that collects a name and an ID number, checks them locally,
 * sends them through the real-name service on a new thread, and finishes on success. Closing
 * depends on login state held in the main service. If the game login already succeeded, it just
 * closes. If the user may log in, it closes and completes login. Otherwise the first close shows
 * the user's indulgence message, and the second clears auto-login and the user info and restarts
 * login. Back is swallowed and the font scale is forced to its default.
 */
package com.selvodex.pwsdk.realname;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_RealNameService;

public class PW_RealNameActivity extends Activity {

    private ImageButton closeBtn;
    private ImageButton confirmBtn;
    private EditText realNameEdit;
    private EditText identifyEdit;
    /**
     * Computed at the end of onCreate. It is false when there is no user info, or when indulgence
     * mode is on and indulgence_is_login is not 1.
     */
    private boolean isCanLogin;

    /**
     * Makes the blocked close a two-tap action: the first tap only warns, and the second resets
     * and relogs.
     */
    private boolean okBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_real_name_layout);

        closeBtn = findViewById(R.id.pw_realName_close);
        confirmBtn = findViewById(R.id.pw_realName_btn);
        realNameEdit = findViewById(R.id.pw_realName_edit);
        identifyEdit = findViewById(R.id.pw_identify_edit);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                realNameAct();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked first, so once the game login has succeeded, closing never triggers
                // login again.
                if(PW_MainService.getInstance().loginGameSuccess){
                    PW_RealNameActivity.this.finish();
                    return;
                }

                if(isCanLogin){
                    PW_RealNameActivity.this.finish();
                    PW_MainService.getInstance().loginSuccess();
                }else{
                    backLogin();
                }
            }
        });

        // Set after the listeners are attached. The early return below leaves it false when there
        // is no user info.
        isCanLogin = true;
        if(PW_MainService.getInstance().getPwUserInfo() == null){
            isCanLogin = false;
            return;
        }
        // Example: isIndulge is true and indulgence_is_login is 0, so isCanLogin becomes false and
        // close goes to backLogin.
        if(PW_MainService.getInstance().isIndulge){
            if(PW_MainService.getInstance().getPwUserInfo().indulgence_is_login != 1){
                isCanLogin = false;
            }
        }
    }

    private void backLogin(){
        // okBack is set before the null check. With no user info, the first tap shows nothing, but
        // the next tap still takes the reset path.
        if(!okBack){
            okBack = true;
            if(PW_MainService.getInstance().getPwUserInfo() == null){
                return;
            }
            PW_MainService.getInstance().showToastMessage(PW_MainService.getInstance().getPwUserInfo().indulgence);
        }else {
            // The screen finishes before the login flow restarts.
            PW_RealNameActivity.this.finish();

            if(PW_MainService.getInstance().getPwUserInfo() != null){
                PW_MainService.getInstance().showToastMessage(PW_MainService.getInstance().getPwUserInfo().indulgence);
            }

            // Turns off auto_login in the pw_sdk_info preferences. commit writes synchronously, so
            // the value is stored before login() runs.
            SharedPreferences sp = PW_MainService.getInstance().getContext().getSharedPreferences("pw_sdk_info",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("auto_login" , false);
            editor.commit();

            PW_MainService.getInstance().setPwUserInfo(null);
            PW_MainService.getInstance().login();
        }
    }

    private void realNameAct(){
        final String realname = realNameEdit.getText().toString().trim();
        final String identifyNum = identifyEdit.getText().toString().trim();

        // Input is trimmed, so a name made only of spaces counts as empty.
        if("".equals(realname)){
            PW_MainService.getInstance().showToastMessage("请输入姓名");
            return;
        }

        // Only a minimum length of 10 characters is checked here; the service decides everything
        // else.
        if(identifyNum.length() < 10){
            PW_MainService.getInstance().showToastMessage("请输入有效的身份证号");
            return;
        }

        // The service call runs off the UI thread. On failure the screen stays open, and a toast
        // appears only when the message is non-null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PW_RealNameService.getInstance().authenticationAct(realname, identifyNum, new PW_RealNameInterface() {
                    @Override
                    public void sendSuccess() {
                        PW_RealNameActivity.this.finish();
                    }

                    @Override
                    public void sendFailure(String msg) {
                        if (msg != null) PW_MainService.getInstance().showToastMessage(msg);
                    }
                });
            }
        }).start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Calling getResources() here resets the configuration as soon as a non-default font scale
        // arrives.
        if (newConfig.fontScale != 1) {
            getResources();
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps the layout at its designed text size. For example, a system fontScale of 1.3 causes
     * the configuration to be replaced with defaults, where fontScale is 1.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }

        return res;
    }
}
