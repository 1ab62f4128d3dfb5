/*
 * Callback with two no-argument outcomes, confirmBind and cancelBind.
 */
package com.selvodex.pwsdk.bind;

public interface PW_TouristBindInterface {
    void confirmBind();
    void cancelBind();
}
