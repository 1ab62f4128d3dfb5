/*
 * Outcome callback for sending real-name information to the server.
 */
package com.selvodex.pwsdk.realname;

/**
 * Real-name callback: sendFailure gets the server's message, or null when the request failed.
 */
public interface PW_RealNameInterface {
    void sendSuccess();
    void sendFailure(String msg);
}
