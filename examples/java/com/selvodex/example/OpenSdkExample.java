/*
 * Drives com.garvevio.opensdk by hand: it sets up SdkState, gives requests their HTTP client and
 * picks the API domain. It then asks TokenManager for a token and prints the access_token and
 * expire_in found in the reply's data object.
 */
package com.selvodex.example;

import android.content.Context;

import com.garvevio.opensdk.SdkUtils;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.l.BaseRequest;
import com.garvevio.opensdk.m.ApiUrls;
import com.garvevio.opensdk.m.SdkState;
import com.garvevio.opensdk.m.TokenManager;

import org.json.JSONObject;

/**
 * A host's few lines for com.garvevio.opensdk: set it up, then ask for a token and print it.
 */
public class OpenSdkExample {

    public static void requestToken(Context context) {
        // Must run first, because SdkUtils reads and writes its preferences through SdkState's
        // context.
        SdkState.init(context);
        BaseRequest.setHttpClient(SdkState.getRequestClient());
        // The built-in domains are hidden (empty) in this source: start on the channel's domain,
        // which selectUrl adds after them.
        SdkUtils.setUrlIndex(ApiUrls.productionUrls.size());
        ApiUrls.selectUrl();
        TokenManager.requestAuthToken(new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    System.out.println("token: " + data.getString("access_token")
                            + " (expires in " + data.getLong("expire_in") + " s)");
                } catch (Exception e) {
                    System.out.println("token response: " + response);
                }
            }

            @Override
            public void onError(String error) {
                System.out.println("token error: " + error);
            }
        });
    }
}
