/*
 * Runs the account and password login screen. onCreate fills the fields from the last login saved
 * in the "pw_sdk_info" preferences, and hides the WeChat and tourist entries when PW_MainService
 * reports them disabled. Every button goes through onClick, which either sets loginType and calls
 * startLogin, clears or reveals a field, or opens the register or forgot-password screen and
 * closes this one. startLogin picks credentials by loginType and sends them to PW_LoginService,
 * except for wechat, which goes to PW_WeiXinService. Success finishes the activity on the UI
 * thread, while failure only shows a toast.
 */
package com.selvodex.pwsdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.forget.PW_ForgetPasswordActivity;
import com.selvodex.pwsdk.register.PW_RegisterActivity;
import com.selvodex.pwsdk.service.PW_LoginService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_WeiXinService;
import com.selvodex.pwsdk.util.PW_UserInfo;

/*
 普通登录页
 */

public class PW_LoginActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "PW_LoginActivity";

    private static final int ALERT_WINDOW_PERMISSION_CODE = 100;

    /**
     * Start as the saved last-login values read in onCreate, then startLogin overwrites them from
     * the fields or the device UUID.
     */
    public String username = "";
    public String password = "";

    /**
     * Takes one of "normal", "tourist" or "wechat"; onClick sets it just before calling
     * startLogin, and the branch taken there depends on it.
     */
    public String loginType = "normal";

    /**
     * True means the next tap on the eye button will reveal the password; the toggle in onClick
     * flips it together with the icon and the input type, so all three must stay in step.
     */
    private Boolean showPw = true;

    //游客登录按钮
    private ImageButton touristBtn;
    //登录
    private ImageButton loginBtn;
    //手机注册
    private ImageButton phoneRegist;

    //用户名删除按钮
    private ImageButton usernameCancel;
    //密码删除按钮
    private ImageButton passwordCancel;


    //微信登录节点
    private RelativeLayout weChatNode;
    //密码是否显示
    private ImageButton passwordIsShowBtn;

    //微信登录按钮
    private ImageButton weChatBtn;
    //忘记按密码
    private TextView forgetPW;

    //用户名输入框
    private EditText userNameEdit;
    //密码输入框
    private EditText passwordEdit;

    protected void onCreate(Bundle savedInstanceState) {
        // Hides both system bars and lets the layout extend behind them; IMMERSIVE keeps the bars
        // hidden until the user swipes in from an edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN    // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);

        super.onCreate(savedInstanceState);

        //设置页面的显示内容
        setContentView(R.layout.pw_login_layout);
        forgetPW = findViewById(R.id.pw_forgetTv1);
        //游客登录
        touristBtn = findViewById(R.id.pw_tourist_button);

        //登录
        loginBtn = findViewById(R.id.pw_login_loginBtn);

        //注册
        phoneRegist = findViewById(R.id.pw_login_registerBtn);
        //用户名删除按钮
        usernameCancel = findViewById(R.id.pw_username_cancel);


        //微信登陆节点
        weChatNode = findViewById(R.id.pw_wechat_login_node);
        //微信登陆按钮
        weChatBtn = findViewById(R.id.pw_wechat_login_btn);

        //用户名输入框览
        userNameEdit = findViewById(R.id.pw_login_username);
        //密码输入框览
        passwordEdit = findViewById(R.id.pw_login_password);
        //密码显示
        passwordIsShowBtn = findViewById(R.id.pw_showPw_btn);
        //密码删除按钮
        passwordCancel = findViewById(R.id.pw_password_cancel);


        //绑定按钮事件监听器
        touristBtn.setOnClickListener(this);
        // Every clickable view shares this activity as its listener, and onClick tells them apart
        // by view id.
        loginBtn.setOnClickListener(this);
        phoneRegist.setOnClickListener(this);
        usernameCancel.setOnClickListener(this);
        passwordIsShowBtn.setOnClickListener(this);
        passwordCancel.setOnClickListener(this);
        weChatBtn.setOnClickListener(this);

        forgetPW.setOnClickListener(this);
        // The starting icon matches showPw == true, the state in which the next tap reveals the
        // password.
        passwordIsShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));

        // Uses the same preference file and keys as PW_LoginAutoActivity.
        SharedPreferences sharedPreferences = this.getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
        username = sharedPreferences.getString("last_login_username", "");
        password = sharedPreferences.getString("last_login_password", "");

        // Both fields are filled only when a username was saved; an empty saved username leaves
        // them as laid out, even if a password was saved.
        if(!TextUtils.isEmpty(username)) {
            userNameEdit.setText(username);
            passwordEdit.setText(password);
        }

        //是否开启了微信登陆
        if(!PW_MainService.getInstance().isOpenWxLogin()) {
            weChatNode.setVisibility(View.GONE);
        }

        //是否开启了游客登陆
        if(!PW_MainService.getInstance().isCanTouristLogin) {
            findViewById(R.id.pw_tourist_node).setVisibility(View.GONE);
        }
    }

    //开始登陆
    private void startLogin() {
        //隐藏键盘
        hideKeyBroad();
        // This flag on PW_MainService is raised before any validation, so it stays true even when
        // an empty field stops the attempt below.
        PW_MainService.getInstance().canLoginStatusCallback = true;

        if(loginType.equals("normal")) {//普通登录
            // The fields are read again at click time, so edits made after the pre-fill replace
            // the saved credentials.
            username = userNameEdit.getText().toString();
            password = passwordEdit.getText().toString();

            // Example: username "abc" with an empty password passes this check, then the next one
            // shows the password toast and no request is sent.
            if(TextUtils.isEmpty(username)) {
                PW_MainService.getInstance().showToastMessage("请输入帐号");
                return;
            }

            if(TextUtils.isEmpty(password)) {
                PW_MainService.getInstance().showToastMessage("请输入密码");
                return;
            }
        }
        else if(loginType.equals("tourist")){//游客登录
            // Tourist logins use the device UUID from PW_MainService as the username with an empty
            // password, and still go through loginAction below with type "tourist".
            username = PW_MainService.getInstance().getDeviceUUID();
            password = "";
        }
        else if(loginType.equals("wechat")){//微信登录
            //发送请求
            PW_WeiXinService.getInstance().sendAuthRequest(new PW_LoginInterface() {
                @Override
                public void loginSuccess(final PW_UserInfo user) {
                    // finish is posted with runOnUiThread, so it runs on the main thread whichever
                    // thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }

                @Override
                public void loginFail(String info) {
                    // Failure only shows a toast, so the screen stays open and loginType stays
                    // "wechat" until the next click.
                    PW_MainService.getInstance().showToastMessage("登陆失败:" + info);
                }
            });

            return;
        }

        //请求sdk后台进行验证登陆
        PW_LoginService.getInstance().loginAction(loginType, username, password, new PW_LoginInterface() {
            @Override
            public void loginSuccess(final PW_UserInfo user) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void loginFail(String info) {
                PW_MainService.getInstance().showToastMessage("登陆失败:" + info);
            }
        }, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on both down and up, so this screen can close only through a
        // login or the register and forgot-password links.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void registToWx() {
    }

    private void sendReqToWx() {
    }

    /**
     * Every path that closes this screen calls this method, which removes the exit animation.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if(id == R.id.pw_tourist_button) {
            loginType = "tourist";
            startLogin();
        } else if(id == R.id.pw_login_loginBtn) {
            loginType = "normal";
            startLogin();
        } else if(id == R.id.pw_wechat_login_btn) {
            //微信登录
            if(!PW_MainService.getInstance().isOpenWxLogin()) {
                PW_MainService.getInstance().showToastMessage("快捷登录暂未开放");
                return;
            }

            loginType = "wechat";
            startLogin();
        } else if(id == R.id.pw_login_registerBtn) {
            // Whether registration is open is checked on each click; when it is closed, a toast
            // appears and the login screen stays.
            if(!PW_MainService.getInstance().isOpenRegister()) {
                PW_MainService.getInstance().showToastMessage("注册未开放");
                return;
            }

            Intent intent = new Intent(this, PW_RegisterActivity.class);
            startActivity(intent);
            // The login screen closes once the register screen has been launched.
            finish();
        } else if(id == R.id.pw_username_cancel) {
            // Click handlers already run on the main thread, so runOnUiThread runs this block at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userNameEdit.setText("");
                }
            });
        } else if(id == R.id.pw_password_cancel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    passwordEdit.setText("");
                }
            });
        } else if(id == R.id.pw_showPw_btn) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: the first tap with showPw true shows the open-eye icon, switches to
                    // visible-password input and sets showPw to false; a second tap restores
                    // masked input and the original icon.
                    if(showPw) {
                        passwordIsShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_eye_open));
                        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        showPw = false;
                    } else {
                        passwordIsShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));
                        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        showPw = true;
                    }
                }
            });

        } else if(id == R.id.pw_forgetTv1) {
            //找回密码
            Intent intent = new Intent(this, PW_ForgetPasswordActivity.class);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Returns early when no view has focus; otherwise it hides the soft keyboard from the focused
     * window, and HIDE_NOT_ALWAYS leaves it open if it was shown forced.
     */
    private void hideKeyBroad() {
        View view = getCurrentFocus();
        if (null == view) {
            return;
        }

        if(view.getWindowToken() != null){
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
