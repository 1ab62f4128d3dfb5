/*
 * Gets and uses an access token through AuthApi. requestAuthToken queues callers in a static list
 * and sends the token request when the list reaches one entry. On the reply it copies and clears
 * the list and notifies each queued callback. A valid token short-circuits with a fixed success
 * JSON. callWithToken fetches a token and then calls itself again, verifyToken parses and saves a
 * check-token reply, and updateUserId clears the token on a user change before starting a fetch.
 */
package com.garvevio.opensdk.m;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garvevio.opensdk.SdkUtils;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.l.AuthApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {

    /**
     * Shared by every requestAuthToken call and holds callers waiting for the token reply in
     * progress.
     */
    private static List<GarveVioCallback> pendingCallbacks = new ArrayList<>();

    public static void verifyToken(Context context, String token, String userId, GarveVioCallback callback) {
        AuthApi.getInstance().checkToken(token, userId, new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.debug("checkToken: " + response);
                String resultJson = null;
                try {
                    JSONObject object = new JSONObject(response);
                    // Only the "purchased" flag is kept in SdkState. A missing "data" object
                    // throws JSONException and is reported as error 1001.
                    JSONObject dataObject = object.getJSONObject("data");
                    SdkState.purchased = dataObject.optBoolean("purchased");
                    dataObject.optBoolean("is_anonymous", false);

                    resultJson = object.toString();

                    // The context is used only here, to save the reply.
                    SdkUtils.saveTokenResult(context, resultJson);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new ResponseThrowable(1001, "parse data error").toString());
                    return;
                }
                callback.onSuccess(resultJson);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    public static void requestAuthToken(GarveVioCallback callback) {
        if (!SdkState.getSdkConfig().isTokenValid()) {
            // Deduplicated by equals, so a callback passed twice while a reply is pending is
            // notified only once.
            if (!pendingCallbacks.contains(callback)) {
                pendingCallbacks.add(callback);
            }
            String appId = SdkState.getSdkConfig().getAppId();

            String uid = SdkUtils.getUid();
            String oldPublicKey = SdkUtils.getSavedPublicKey();
            String oldAppId = SdkUtils.getSavedAppId();
            boolean hasSdkToken = !CommonUtils.isAnyEmpty(uid, oldPublicKey);
            // grantType is 0 when a saved uid and a saved public key both exist and the saved app
            // id equals the current one; otherwise it is 1. For example, a first launch with no
            // saved uid gives 1.
            int grantType = (hasSdkToken && TextUtils.equals(oldAppId, appId)) ? 0 : 1;

            // Only the caller whose add brought the list to one entry sends the request. Later
            // callers just wait in the list for the shared reply.
            if (pendingCallbacks.size() == 1) {
                AuthApi.getInstance().getAuthToken(appId, grantType, new GarveVioCallback() {
                    @Override
                    public void onError(String error) {
                        Logger.error("" + pendingCallbacks.size() + ", " + error);
                        // Copies and clears the list before notifying, so a callback that calls
                        // requestAuthToken again starts a new round instead of being wiped from
                        // the list.
                        List<GarveVioCallback> callbacks = new ArrayList<>(pendingCallbacks);
                        pendingCallbacks.clear();
                        if (callbacks.size() > 0) {
                            for (GarveVioCallback callback : callbacks) {
                                if (callback != null) {
                                    callback.onError(error);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        Logger.debug("get auth token success：" + pendingCallbacks.size());
                        try {
                            JSONObject dataObject = new JSONObject(response).getJSONObject("data");
                            String accessToken = dataObject.getString("access_token");
                            long expireTime = dataObject.getLong("expire_in");

                            SdkState.getSdkConfig().setAccessToken(accessToken);
                            SdkState.getSdkConfig().setExpireIn(expireTime);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.error(e.getMessage());
                            // A parse failure goes through this same callback's onError, so every
                            // queued caller gets error 1001.
                            onError(new ResponseThrowable(1001, "parse data error").toString());
                            return;
                        }

                        // After success, saves the public key read before the request, the app id
                        // and the device id. The next grantType check compares against these.
                        SdkUtils.savePublicKey(oldPublicKey);
                        SdkUtils.saveAppId(SdkState.getContext(), appId);
                        SdkUtils.saveDeviceId(CommonUtils.getDeviceId(SdkState.getContext()));

                        List<GarveVioCallback> callbacks = new ArrayList<>(pendingCallbacks);
                        pendingCallbacks.clear();
                        if (callbacks.size() > 0) {
                            for (GarveVioCallback callback : callbacks) {
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            }
                        }
                    }
                });
            } else {
                Logger.debug("ddddddsize > 1 ");
            }
        } else {
            // With a valid token the callback is answered at once with the fixed success JSON, and
            // no request is sent.
            callback.onSuccess(ApiUrls.RESPONSE_SUCCESS_JSON);
        }
    }

    public static void callWithToken(@NonNull GarveVioCallback callback, @NonNull final String api) {
        if (SdkState.getSdkConfig() == null || !SdkState.getSdkConfig().isTokenValid()) {
            requestAuthToken(new GarveVioCallback() {
                @Override
                public void onError(String error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(String response) {
                    // Recursion re-checks the token, so the API call runs only once the config
                    // reports the token as valid.
                    callWithToken(callback, api);
                }
            });
        } else {
            AuthApi.getInstance().callApi(api, new GarveVioCallback() {
                @Override
                public void onError(String error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(String response) {
                    callback.onSuccess(response);
                }
            });
        }
    }

    public static void updateUserId(String uid) {
        // Compares against the uid saved by SdkUtils, not the config's userId. Only a different
        // uid clears the config's token.
        if (!TextUtils.equals(uid, SdkUtils.getUid())) {
            SdkState.getSdkConfig().setAccessToken(null);
        }
        SdkState.getSdkConfig().setUserId(uid);

        // The outcome of this fetch is only logged; callers are not notified.
        requestAuthToken(new GarveVioCallback() {
            @Override
            public void onError(String error) {
                Logger.debug("onError do noting");
            }

            @Override
            public void onSuccess(String response) {
                Logger.debug("onSuccess do noting");
            }
        });
    }
}
