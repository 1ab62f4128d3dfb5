/*
 * Shows the text passed in the "des" extra with a single OK button. The "type" extra decides what
 * OK does after the screen finishes: 1 logs out through the main service, and any other value, 0
 * by default, just closes. Back is swallowed, so OK is the only way out.
 */
package com.selvodex.pwsdk.realname;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

public class PW_TipsContentActivity extends Activity {

    private ImageButton okBtn;
    private TextView content;
    private int actionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_tips_real_layout);

        // A default that is overwritten from the intent once the views are set up.
        actionType = 0;
        okBtn = findViewById(R.id.pw_tips_ok_btn);
        content = findViewById(R.id.pw_tips_content);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okAct();
            }
        });

        String des = getIntent().getStringExtra("des");
        content.setText(des);
        actionType = getIntent().getIntExtra("type",0);
    }

    private void okAct(){
        PW_TipsContentActivity.this.finish();

        // Logout runs after finish, so it starts with this screen already closing.
        if(actionType == 1){
            PW_MainService.getInstance().logout();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both handlers, so the system never handles it.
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
