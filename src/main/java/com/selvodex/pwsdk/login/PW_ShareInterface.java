/*
 * Callback with a single method that signals a completed share.
 */
package com.selvodex.pwsdk.login;

public interface PW_ShareInterface {
    public void shareSuccess();
}
