/*
 * Holds the token state. setAccessToken also copies the token into SdkState, and setExpireIn fixes
 * an absolute deadline that isTokenValid compares with the clock.
 */
package com.garvevio.opensdk;

import com.garvevio.opensdk.m.Crypto;
import com.garvevio.opensdk.m.SdkState;

/**
 * SDK 配置：应用 id、用户 id、访问令牌及其有效期
 */
public class SdkConfig {

    private String appId;
    private volatile String userId;
    private volatile String accessToken;
    /**
     * 令牌有效期（秒），expireAt 为据此算出的过期时刻（毫秒）
     */
    private volatile long expireIn;
    private volatile long expireAt;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // 令牌同时交给 SdkState（沙盒判断、域名选择用）
        SdkState.setAccessToken(accessToken);
    }

    public void setExpireIn(long expireIn) {
        this.expireIn = expireIn;
        // For example, 7200 s gives now plus 7,200,000 ms; until this runs, expireAt stays 0 and
        // isTokenValid is false.
        this.expireAt = System.currentTimeMillis() + expireIn * 1000L;
    }

    public boolean isTokenValid() {
        // Both the token and the deadline must be set; an empty token fails whatever the deadline.
        return Crypto.isNotEmpty(accessToken) && System.currentTimeMillis() < expireAt;
    }
}
