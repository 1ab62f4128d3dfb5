/*
 * Outcome callback for requesting an SMS code; the failure case carries error text.
 */
package com.selvodex.pwsdk.register;

public interface PW_SmsCodeInterface {
    void success();
    void fail(String errStr);
}
