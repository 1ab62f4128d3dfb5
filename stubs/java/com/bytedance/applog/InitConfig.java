// Stand-in for ByteDance AppLog's InitConfig (analytics host SDK, not rebuilt here): holds what it is
// given, so AppLog can log it.
package com.bytedance.applog;

public class InitConfig {

    final String appId;
    final String channel;
    ILogger logger;
    private int uriConfig;
    private boolean enablePlay;
    private boolean autoStart;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    /**
     * These values are kept only for toString here; in AppLog these settings change how it starts
     * and reports.
     */
    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public String toString() {
        return "appId=" + appId + ", channel=" + channel + ", uriConfig=" + uriConfig
                + ", enablePlay=" + enablePlay + ", autoStart=" + autoStart;
    }
}
