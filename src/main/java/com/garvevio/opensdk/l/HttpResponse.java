/*
 * Filled by RequestClient after a call and read by callers to choose between the success text and
 * an error JSON.
 */
package com.garvevio.opensdk.l;

import com.garvevio.opensdk.common.model.Code;
import com.garvevio.opensdk.common.model.ResponseThrowable;

/**
 * 一次响应：HTTP 状态码、状态信息、响应体
 */
public class HttpResponse {

    private int code;
    private String message;
    private String source;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isSuccessful() {
        // Only exactly 200 counts; 201 or 204 are failures here.
        return code == Code.SUCCESS_CODE;
    }

    /**
     * {"code":..,"message":".."}
     */
    public String getErrorMessage() {
        // Code 404 with message "Not Found" gives {"code":404,"message":"Not Found"}.
        return new ResponseThrowable(code, message).toString();
    }
}
