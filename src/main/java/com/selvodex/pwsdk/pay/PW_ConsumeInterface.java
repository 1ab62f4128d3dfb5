/*
 * Holds the two outcome callbacks for delivering a purchase after payment.
 */
package com.selvodex.pwsdk.pay;

/**
 * Delivery callback of huaweiPayNotify and payNotify: exactly one of the two per request.
 */
public interface PW_ConsumeInterface {
    void success();
    void failed();
}
