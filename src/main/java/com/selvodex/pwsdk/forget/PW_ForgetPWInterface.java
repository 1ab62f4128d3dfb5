/*
 * Implementations must move to the UI thread before touching views.
 */
package com.selvodex.pwsdk.forget;

/**
 * Forgotten-password callback, called on an OkHttp worker thread.
 */
public interface PW_ForgetPWInterface {
    void resetPWSuccess();
    void resetPWFailure();
}
