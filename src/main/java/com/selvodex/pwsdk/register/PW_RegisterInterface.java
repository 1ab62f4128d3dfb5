/*
 * Outcome callback for account registration; the failure case carries a message.
 */
package com.selvodex.pwsdk.register;

public interface PW_RegisterInterface {
    void registerSuccess();
    void registerFail(String msg);
}
