/*
 * A game-time notice with one confirm button. On confirm it finishes and, unless the game login
 * already succeeded, completes login. When indulgence mode forbids login, it instead shows the
 * user's indulgence text, turns off auto_login, clears the user info and restarts login. This
 * follows the blocked-close path of the real-name screen, but without its warn-first tap. Back is
 * swallowed, so confirm is the only exit.
 */
package com.selvodex.pwsdk.realname;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

public class PW_TipsGameTimeActivity extends Activity {

    private ImageButton confirmBtn;
    private boolean isCanLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_tips_game_time_layout);

        confirmBtn = findViewById(R.id.pw_tips_game_time_ok_btn);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okAct();
            }
        });

        // When isIndulge is true, getPwUserInfo() is read without a null check, so user info must
        // be set before this screen opens.
        isCanLogin = true;
        if(PW_MainService.getInstance().isIndulge){
            if(PW_MainService.getInstance().getPwUserInfo().indulgence_is_login != 1){
                isCanLogin = false;
            }
        }
    }

    private void okAct(){
        this.finish();
        // A finished game login takes precedence, so confirm then only closes the notice.
        if(PW_MainService.getInstance().loginGameSuccess){
            return;
        }

        if(isCanLogin){
            PW_MainService.getInstance().loginSuccess();
        }else{
            // The user info is read again here, before it is cleared a few lines below.
            PW_MainService.getInstance().showToastMessage(PW_MainService.getInstance().getPwUserInfo().indulgence);

            SharedPreferences sp = PW_MainService.getInstance().getContext().getSharedPreferences("pw_sdk_info",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("auto_login" , false);
            // commit writes synchronously, so auto_login is stored as false before login() runs.
            editor.commit();

            PW_MainService.getInstance().setPwUserInfo(null);
            PW_MainService.getInstance().login();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on both key down and key up, so the system never sees it.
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
}
