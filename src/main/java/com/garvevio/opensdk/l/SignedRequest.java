/*
 * Wraps one HttpRequest and sends it through BaseRequest on the request executor. When the
 * response arrives, it checks a signature over the raw "data" text on the response executor before
 * notifying. onSuccess receives the whole body only when verification passes. Other outcomes go to
 * onError with a coded message, unless the failed response's error message is empty, in which case
 * neither is called.
 */
package com.garvevio.opensdk.l;

import com.garvevio.opensdk.ExecutorHolder;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.m.Crypto;
import com.garvevio.opensdk.m.Logger;
import com.garvevio.opensdk.m.SdkState;

import org.json.JSONException;
import org.json.JSONObject;

public class SignedRequest extends BaseRequest {

    private HttpRequest request;

    public SignedRequest(HttpRequest request) {
        this.request = request;
    }

    private void send(final GarveVioCallback callback) {
        execute(request, callback);
    }

    /**
     * Needs a public key to be set in SdkState. Without one, a successful response is reported as
     * error 1007.
     */
    private static void verifyAndDeliver(HttpResponse httpResponse, GarveVioCallback callback) {

        String errorMsg = null;
        String source = httpResponse.getSource();
        Logger.debug("response source: " + source);
        if (httpResponse.isSuccessful()) {
            if (Crypto.isNotEmpty(SdkState.getPublicKey())) {

                try {
                    JSONObject jsonObject = new JSONObject(source);

                    // The signed text is cut from the raw string by position, not taken from the
                    // parsed JSON. For {"code":200,"data":{"a":1},"signature":"x"}, data is
                    // {"a":1}. The data field must come before the signature field.
                    int dataIndex = source.indexOf("\"data\":");
                    int signatureIndex = source.indexOf(",\"signature\"");
                    if (dataIndex > 0 && signatureIndex > 0 && dataIndex < signatureIndex) {
                        // skip past the "data": prefix
                        String data = source.substring(dataIndex + 7, signatureIndex);
                        Logger.debug("data = " + data);
                        String sign = jsonObject.optString("signature");
                        if (Crypto.isNotEmpty(data) && Crypto.verifySign(data, sign)) {
                            callback.onSuccess(source);
                        } else {
                            errorMsg = new ResponseThrowable(1008, "check sign error").toString();
                        }
                    } else {
                        // A signature marker with no usable data before it gives 1001. A body with
                        // no signature marker at all gives 1008.
                        if (source.contains(",\"signature\"")) {
                            errorMsg = new ResponseThrowable(1001, "parse data error!").toString();
                        } else {
                            errorMsg = new ResponseThrowable(1008, "check sign error").toString();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMsg = new ResponseThrowable(1001, "parse data error").toString();
                }

            } else {
                errorMsg = new ResponseThrowable(1007, "cannot find public key").toString();
            }
        } else {
            errorMsg = httpResponse.getErrorMessage();
        }

        // errorMsg stays null on success, so only failures reach onError. An empty error message
        // from a failed response is skipped as well.
        if (Crypto.isNotEmpty(errorMsg)) {
            callback.onError(errorMsg);
        }

    }

    @Override
    protected Object handleResponse(final HttpResponse httpResponse, final GarveVioCallback callback) {
        // Verification and the callback run on the response executor, not on the thread doing the
        // network work. The response is returned unchanged.
        ExecutorHolder.responseExecutor().execute(() -> verifyAndDeliver(httpResponse, callback));
        return httpResponse;
    }

    @Override
    public void executeAsync(GarveVioCallback callback) {
        // execute runs on the request executor thread and holds it through every retry.
        ExecutorHolder.requestExecutor().execute(() -> send(callback));
    }
}
