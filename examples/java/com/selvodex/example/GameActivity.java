/*
 * Starts the account SDK from a Cocos2d-x activity: onCreate reads the ids and the secret through
 * SDKUtil, hands the Application and then this Activity to the PW_MainService singleton, registers
 * a pay callback and asks for login. Every callback only prints what it receives.
 */
package com.selvodex.example;

import android.os.Bundle;

import com.selvodex.gamesdk.SDKUtil;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_LogoutInterface;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_UserInfo;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * A game's Activity doing the host's part only: its ids from its manifest's meta-data through
 * SDKUtil, then init and login with callbacks that print what they get.
 */
public class GameActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-numeric id throws NumberFormatException here, before any SDK call is made.
        int gameId = Integer.parseInt(SDKUtil.getGameId());
        int gamePackId = Integer.parseInt(SDKUtil.getGamePackId());
        String clientSecret = SDKUtil.getClientScrect();

        PW_MainService sdk = PW_MainService.getInstance();
        // Application-level setup comes first; initSDK, setPayCallback and loginSDK then follow on
        // the same singleton.
        sdk.applicationInit(getApplication());
        sdk.initSDK(this, gameId, gamePackId, clientSecret);
        sdk.setPayCallback(new PW_PayInterface() {
            @Override
            public void cancelPay(String orderId) {
                System.out.println("pay cancelled: " + orderId);
            }

            @Override
            public void checkPay(String orderId) {
                System.out.println("pay to check: " + orderId);
            }
        });
        sdk.loginSDK(new PW_LoginInterface() {
            @Override
            public void loginSuccess(PW_UserInfo user) {
                System.out.println("logged in: user " + user.user_id + ", token " + user.getToken());
            }

            @Override
            public void loginFail(String info) {
                System.out.println("login failed: " + info);
            }
        }, new PW_LogoutInterface() {
            @Override
            public void logoutSuccess() {
                System.out.println("logged out");
            }
        });
    }
}
