/*
 * Handles the WeChat SDK's return to the app. onCreate passes the launching intent and this
 * activity to PW_MainService.handleIntentWeiXin, and the SDK's result then arrives in onResp.
 * onResp sorts results by error code and, on success, by type: a login result forwards the auth
 * code to loginWeiXin, and a share result reports success to sharedSuccessWeiXin. Back is blocked,
 * so the screen closes only through finish() in onResp.
 */
package com.selvodex.mkqy.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.selvodex.pwsdk.service.PW_MainService;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    private static final int RETURN_MSG_TYPE_SHARE = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PW_MainService.getInstance().handleIntentWeiXin(getIntent(), this);

    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Denied and cancelled results show a failure toast and close. ERR_OK is dispatched by
        // response type. Any other error code closes silently.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                PW_MainService.getInstance().showToastMessage("微信登录失败");
                this.finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                switch (baseResp.getType()) {
                    // The cast assumes that a type-1 response is a SendAuth.Resp, which is the
                    // SDK's type for authorization replies.
                    case RETURN_MSG_TYPE_LOGIN:
                        //用户换取access_token的code，仅在ErrCode为0时有效
                        String code = ((SendAuth.Resp) baseResp).code;
                        PW_MainService.getInstance().loginWeiXin(code);
                        this.finish();
                        break;
                    case RETURN_MSG_TYPE_SHARE:
                        PW_MainService.getInstance().sharedSuccessWeiXin();
                        this.finish();
                    // An ERR_OK response of any other type does not call finish(), so the activity
                    // stays open.
                    default:
                        break;
                }
                break;
            default:
                this.finish();
                break;
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on both key down and key up, so the user cannot leave while the SDK
        // result is pending.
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
}
