/*
 * Host code implements both methods; OpenSdkExample parses the onSuccess text as JSON.
 */
package com.garvevio.opensdk.common;

/**
 * 请求结果回调：成功时给出响应的 JSON 文本，失败时给出 ResponseThrowable 形式的错误 JSON。
 */
public interface GarveVioCallback {

    void onSuccess(String response);

    void onError(String error);
}
