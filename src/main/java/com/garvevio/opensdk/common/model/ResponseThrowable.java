/*
 * Carries an int code and a message and renders itself as JSON text through toString;
 * HttpResponse.getErrorMessage uses it that way.
 */
package com.garvevio.opensdk.common.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求错误：toString() 给出 {"code":..,"message":".."}，与 ApiUrls.RESPONSE_SUCCESS_JSON 同一形状。
 */
public class ResponseThrowable extends Throwable {

    private final int code;

    public ResponseThrowable(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            // A null message becomes an empty string, so the message key is always present.
            jsonObject.put("message", getMessage() == null ? "" : getMessage());
            return jsonObject.toString();
        } catch (JSONException e) {
            return "{\"code\":" + code + ",\"message\":\"\"}";
        }
    }
}
