/*
 * Callback with one no-argument notice that a logout has completed.
 */
package com.selvodex.pwsdk.login;

public interface PW_LogoutInterface {
    public void logoutSuccess();
}
