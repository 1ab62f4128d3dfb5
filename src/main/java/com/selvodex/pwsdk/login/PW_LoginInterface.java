/*
 * Declares the callback a caller implements to hear how a login attempt ended.
 */
package com.selvodex.pwsdk.login;

import com.selvodex.pwsdk.util.PW_UserInfo;

/**
 * Login callback: success carries the logged-in user, fail carries the reason to show.
 */
public interface PW_LoginInterface {
    public void loginSuccess(PW_UserInfo user);
    public void loginFail(String info);
}
