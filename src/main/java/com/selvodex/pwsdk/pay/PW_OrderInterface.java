/*
 * Callback for an order request: success carries a URL string, and failed carries nothing.
 */
package com.selvodex.pwsdk.pay;

public interface PW_OrderInterface {
    void success(String url);
    void failed();
}
