/*
 * Callback pair for a cancelled payment or one to check, keyed by order id.
 */
package com.selvodex.pwsdk.pay;

/**
 * Pay callback: both carry the game's order id ("" from checkCanPaySB).
 */
public interface PW_PayInterface {
    void cancelPay(String cpOrderId);
    void checkPay(String cpOrderId);
}
