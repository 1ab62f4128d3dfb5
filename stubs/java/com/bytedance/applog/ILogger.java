// Stand-in for ByteDance AppLog's logger type (analytics host SDK, not rebuilt here).
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable t);
}
