/*
 * Receives WeChat's reply after a login or share request and reports the outcome to
 * PW_MainService. On creation it hands the launching intent, with itself as the event handler, to
 * that service. A successful login passes the authorization code to loginWeiXin, and a successful
 * share calls sharedSuccessWeiXin. A denied or cancelled login shows a failure toast. Each of
 * these outcomes closes the activity, as does any other error code.
 */
package com.selvodex.zzjb.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.selvodex.pwsdk.service.PW_MainService;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.jetbrains.annotations.Nullable;

public class WXEntryActivity extends Activity  implements IWXAPIEventHandler {
    /**
     * Compared against BaseResp.getType(). Type 1 is an authorization reply and type 2 is a share
     * reply.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1; // 登录
    private static final int RETURN_MSG_TYPE_SHARE = 2; // 分享

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the intent WeChat started this activity with, along with this activity as the
        // IWXAPIEventHandler whose callbacks follow.
        PW_MainService.getInstance().handleIntentWeiXin(getIntent(), this);
    }


    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp baseResp) {

        // Only ERR_OK goes on to the type switch below; any other code closes this activity.
        switch (baseResp.errCode) {
            // A denied and a cancelled authorization share the same failure toast before closing.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                PW_MainService.getInstance().showToastMessage("微信登录失败");
                finish();
                return;
            case BaseResp.ErrCode.ERR_OK:
                break;
            default:
                finish();
                return;
        }

        switch (baseResp.getType()) {
            case RETURN_MSG_TYPE_LOGIN:
                // 用户换取 access_token 的 code ，仅在ErrCode为0 时有效
                String code = ((SendAuth.Resp) baseResp).code;
                //把code给后台，获取数据
                PW_MainService.getInstance().loginWeiXin(code);
                finish();
                break;
            case RETURN_MSG_TYPE_SHARE:
                PW_MainService.getInstance().sharedSuccessWeiXin();
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on both key down and up, so this activity closes only through finish()
        // after a response.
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
