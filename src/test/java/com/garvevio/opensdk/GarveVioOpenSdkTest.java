/*
 * Robolectric tests of the open SDK's network layer. They check that SignedRequest verifies a
 * server-signed JSON reply, that TokenManager fetches, reuses, renews and verifies access tokens,
 * that ApiUrls fails over between domains, and that SdkState keeps the shared static settings.
 * setUp points the app's manifest metadata at a local test server, with its public key and channel
 * domain. It then clears the static state one test could leave for the next and sets the library
 * up as a host app would. Requests are asynchronous, so each test waits on a Cb latch, and error
 * replies are checked by their numeric code.
 */
package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.l.BaseRequest;
import com.garvevio.opensdk.l.HttpRequest;
import com.garvevio.opensdk.l.HttpResponse;
import com.garvevio.opensdk.l.SignedRequest;
import com.garvevio.opensdk.m.ApiUrls;
import com.garvevio.opensdk.m.SdkState;
import com.garvevio.opensdk.m.TokenManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.garvevio.GarveVioServerStandIn;

/** Signed responses, auth tokens, token checks, failover and SdkState, against the GarveVio server stand-in,
 * reached as the channel's domain. */
@RunWith(RobolectricTestRunner.class)
public class GarveVioOpenSdkTest {

    /**
     * Metadata key that holds the server's base64 public key; tests replace or remove it to
     * exercise the signature checks.
     */
    private static final String PUBLIC_KEY = "com.garvevio.PUBLIC_KEY";
    private static final String DOWN = "https://down.garvevio.example"; // nothing listens there

    private GarveVioServerStandIn server;
    private Context context;
    private Bundle meta;

    @Before
    public void setUp() throws Exception {
        server = GarveVioServerStandIn.start();
        // reset returns the shared server to a known state, since the same instance serves every
        // test.
        server.reset();
        context = RuntimeEnvironment.getApplication();
        meta = new Bundle();
        meta.putString("com.garvevio.APP_ID", "app-1");
        meta.putString(PUBLIC_KEY, server.publicKeyBase64());
        meta.putString("com.garvevio.CHANNEL_DOMAIN", GarveVioServerStandIn.URL);
        // Robolectric's package manager serves this bundle as the app's metadata, and SdkState
        // reads it during init and reloadConfig. The bundle stays live, so a test can edit meta
        // and reload.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = meta;
        // static state kept across tests
        Field pending = TokenManager.class.getDeclaredField("pendingCallbacks");
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
        SdkState.setAccessToken(null);
        SdkState.setBaseUrl(null);
        SdkState.purchased = false;
        // the hidden domains are empty strings here: only the channel's domain (added by selectUrl) serves
        ApiUrls.productionUrls = new ArrayList<>();
        ApiUrls.sandboxUrls = new ArrayList<>();
        // as a host sets the library up
        SdkState.init(context);
        // Drops any config cached during init and rebuilds it from meta.
        reloadConfig();
        // Requests start on the real client SdkState built; some tests swap in lambdas later.
        BaseRequest.setHttpClient(SdkState.getRequestClient());
        ApiUrls.selectUrl();
    }

    @Test
    public void signedResponseIsDeliveredOnlyWhenItParses() throws Exception {
        Cb cb = new Cb();
        // Full round trip: the server signs its reply, and SignedRequest passes the whole body,
        // data and signature included, to onSuccess.
        new SignedRequest(new HttpRequest(ApiUrls.currentUrl + "/oauth/token", BaseRequest.HttpMethod.POST,
                "{\"app_id\":\"app-1\"}", null)).executeAsync(cb);
        JSONObject response = new JSONObject(cb.await().ok);
        assertTrue(response.getJSONObject("data").getString("access_token").startsWith("AT-"));
        assertFalse(response.getString("signature").isEmpty());

        // A 200 reply whose body is not JSON must end in onError with code 1001.
        BaseRequest.setHttpClient(request -> response(200, "not json"));
        Cb garbled = new Cb();
        new SignedRequest(new HttpRequest(ApiUrls.currentUrl + "/x", BaseRequest.HttpMethod.GET, null, null)).executeAsync(garbled);
        assertEquals(1001, code(garbled.await().err));
    }

    @Test
    public void authTokenIsFetchedOnceThenUsedAndRenewedForANewUser() throws Exception {
        Cb first = new Cb();
        // The first call fetches a token from /oauth/token and stores it in the config.
        TokenManager.requestAuthToken(first);
        String token = new JSONObject(first.await().ok).getJSONObject("data").getString("access_token");
        assertEquals(token, SdkState.getSdkConfig().getAccessToken());
        Cb again = new Cb();
        // With a valid token already held, the call answers with the fixed RESPONSE_SUCCESS_JSON
        // and does not contact the server.
        TokenManager.requestAuthToken(again);
        assertEquals(ApiUrls.RESPONSE_SUCCESS_JSON, again.await().ok);
        Cb api = new Cb();
        TokenManager.callWithToken(api, "profile");
        assertEquals("profile", new JSONObject(api.await().ok).getJSONObject("data").getString("api"));
        // A single fetch across all three calls shows the token was reused.
        assertEquals(1, server.count("/oauth/token"));

        // After the user id changes, the next API call fetches a second token bound to u2, so the
        // count rises to 2 and the stored token differs.
        TokenManager.updateUserId("u2");
        Cb user = new Cb();
        TokenManager.callWithToken(user, "profile");
        assertEquals("u2", new JSONObject(user.await().ok).getJSONObject("data").getString("user_id"));
        assertEquals(2, server.count("/oauth/token"));
        assertFalse(token.equals(SdkState.getSdkConfig().getAccessToken()));
    }

    @Test
    public void verifyTokenReadsPurchasedAndSavesTheResult() throws Exception {
        Cb auth = new Cb();
        TokenManager.requestAuthToken(auth);
        String token = new JSONObject(auth.await().ok).getJSONObject("data").getString("access_token");
        Cb unpaid = new Cb();
        // Verification reads purchased from the reply data and copies it into the static
        // SdkState.purchased.
        TokenManager.verifyToken(context, token, "u1", unpaid);
        assertFalse(new JSONObject(unpaid.await().ok).getJSONObject("data").getBoolean("purchased"));
        assertFalse(SdkState.purchased);

        // This changes the server's record for u1, so the same token now verifies as purchased.
        server.setPurchased("u1", true);
        Cb paid = new Cb();
        TokenManager.verifyToken(context, token, "u1", paid);
        assertTrue(new JSONObject(paid.await().ok).getJSONObject("data").getBoolean("purchased"));
        assertTrue(SdkState.purchased);
        // The verified reply is stored word for word under token_result in the garvevio_open_sdk
        // preferences.
        assertEquals(paid.ok, context.getSharedPreferences("garvevio_open_sdk", 0).getString("token_result", null));

        Cb unknown = new Cb();
        // A token the server never issued is answered with 401, and that code reaches onError.
        TokenManager.verifyToken(context, "AT-unknown", "u1", unknown);
        assertEquals(401, code(unknown.await().err));

        // The reply is properly signed but its data is JSON null, so the signature passes and the
        // missing data object gives 1001.
        serveSigned("null");
        Cb noData = new Cb();
        TokenManager.verifyToken(context, token, "u1", noData);
        assertEquals(1001, code(noData.await().err));
    }

    @Test
    public void tokenReplyWithoutATokenIsAnErrorAndAnExpiredOneIsRenewedBeforeTheApiCall() throws Exception {
        // A signed token reply with expire_in but no access_token must fail with 1001 and leave no
        // valid token behind.
        serveSigned("{\"expire_in\":7200}");
        Cb missing = new Cb();
        TokenManager.callWithToken(missing, "profile");
        assertEquals(1001, code(missing.await().err));
        assertFalse(SdkState.getSdkConfig().isTokenValid());

        // Three replies are served in order: a token that is already expired (expire_in 0), its
        // renewal, then the API data. callWithToken must notice the expiry and fetch again before
        // the API call; a fourth request would find the iterator empty.
        serveSigned("{\"access_token\":\"AT-1\",\"expire_in\":0}", "{\"access_token\":\"AT-2\",\"expire_in\":7200}",
                "{\"api\":\"profile\"}");
        Cb api = new Cb();
        TokenManager.callWithToken(api, "profile");
        assertEquals("profile", new JSONObject(api.await().ok).getJSONObject("data").getString("api"));
        assertEquals("AT-2", SdkState.getSdkConfig().getAccessToken());
    }

    @Test
    public void refusedDomainFailsOverToTheChannelDomain() throws Exception {
        // An unreachable domain is placed first, so selectUrl picks it.
        ApiUrls.productionUrls.add(0, DOWN);
        ApiUrls.selectUrl();
        assertEquals(DOWN, ApiUrls.currentUrl);
        Cb cb = new Cb();
        TokenManager.requestAuthToken(cb);
        assertNotNull(cb.await().ok);
        // After the refused connection, the request is retried on the channel domain, which
        // becomes current, and the URL index moves to 1.
        assertEquals(GarveVioServerStandIn.URL, ApiUrls.currentUrl);
        assertEquals(1, SdkUtils.getUrlIndex());
    }

    @Test
    public void sdkStateKeepsKeyRewardBaseUrlAndSandbox() throws Exception {
        assertNotNull(SdkState.getPublicKey());
        assertNotNull(SdkState.setPublicKey("not a key"));
        SdkState.bindedReward = 3;
        // The reward appears as data.bindedReward in the JSON. It is reset to 0 afterwards because
        // the field is static and would leak into later tests.
        assertEquals(3, new JSONObject(SdkState.getBindedRewardJson()).getJSONObject("data").getInt("bindedReward"));
        SdkState.bindedReward = 0;
        // With no base URL set, the default store address is returned.
        assertEquals("https://store.example/home/", SdkState.getBaseUrl());
        SdkState.setBaseUrl("https://shop.example/");
        assertEquals("https://shop.example/", SdkState.getBaseUrl());

        ApiUrls.sandboxUrls.add(0, "https://sandbox.garvevio.example");
        // Setting the token to SAND-1 makes isSandbox true and makes selectUrl prefer the sandbox
        // list; clearing the token sends it back to the channel domain.
        SdkState.getSdkConfig().setAccessToken("SAND-1");
        assertTrue(SdkState.isSandbox());
        ApiUrls.selectUrl();
        assertEquals("https://sandbox.garvevio.example", ApiUrls.currentUrl);
        SdkState.getSdkConfig().setAccessToken(null);
        ApiUrls.selectUrl();
        assertEquals(GarveVioServerStandIn.URL, ApiUrls.currentUrl);
    }

    @Test
    public void signatureOfAnotherKeyIsRefused() throws Exception {
        // A fresh 1024-bit RSA key that the server never signed with, so verification fails with
        // 1008.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        meta.putString(PUBLIC_KEY, Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        reloadConfig();
        Cb cb = new Cb();
        TokenManager.requestAuthToken(cb);
        assertEquals(1008, code(cb.await().err));
    }

    @Test
    public void noPublicKeyIsRefused() throws Exception {
        // With no public key configured, the request is refused with code 1007.
        meta.remove(PUBLIC_KEY);
        reloadConfig();
        Cb cb = new Cb();
        TokenManager.requestAuthToken(cb);
        assertEquals(1007, code(cb.await().err));
    }

    @Test
    public void responseWithoutSignatureIsRefused() throws Exception {
        // A reply with no signature counts as a signature failure (1008), and no token is stored.
        server.setSigning(false);
        Cb cb = new Cb();
        TokenManager.requestAuthToken(cb);
        assertEquals(1008, code(cb.await().err));
        assertFalse(SdkState.getSdkConfig().isTokenValid());
    }

    @Test
    public void concurrentTokenRequestsShareOneRequest() throws Exception {
        CountDownLatch gate = new CountDownLatch(1); // holds the first request until all have asked
        // Every request blocks here until the gate opens, so all three requestAuthToken calls are
        // made while the first request is still in flight.
        BaseRequest.setHttpClient(request -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Once released, the request goes through the real client.
            return SdkState.getRequestClient().execute(request);
        });
        Cb[] callers = {new Cb(), new Cb(), new Cb()};
        for (Cb caller : callers) {
            TokenManager.requestAuthToken(caller);
        }
        gate.countDown();
        for (Cb caller : callers) {
            assertTrue(caller.await().ok.contains("access_token"));
        }
        // All three callers were answered from a single token request.
        assertEquals(1, server.count("/oauth/token"));
    }

    /** Configures a key of the test's own and answers each request with the next "data" text, signed with it. */
    private void serveSigned(String... data) throws Exception {
        // Changes both sides at once: the config's public key becomes the new key, and the HTTP
        // client answers each request with the next data text from the list.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        meta.putString(PUBLIC_KEY, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        reloadConfig();
        Iterator<String> next = Arrays.asList(data).iterator();
        BaseRequest.setHttpClient(request -> {
            String text = next.next();
            try {
                // SHA256withRSA over the UTF-8 bytes of the data text, exactly as it is embedded
                // in the body.
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(keys.getPrivate());
                signature.update(text.getBytes(StandardCharsets.UTF_8));
                // Envelope with code 200, an empty message, the data and its base64 signature.
                return response(200, "{\"code\":200,\"message\":\"\",\"data\":" + text + ",\"signature\":\""
                        + Base64.getEncoder().encodeToString(signature.sign()) + "\"}");
            } catch (GeneralSecurityException e) {
                // Crypto errors are wrapped in IOException, which the client lambda can throw.
                throw new IOException(e);
            }
        });
    }

    private static void reloadConfig() {
        // Clearing the cached config makes getSdkConfig rebuild it from the current metadata, for
        // example after a key change.
        SdkState.setSdkConfig(null);
        SdkState.getSdkConfig();
    }

    private static int code(String json) throws Exception {
        return new JSONObject(json).getInt("code");
    }

    private static HttpResponse response(int code, String source) {
        HttpResponse response = new HttpResponse();
        response.setCode(code);
        response.setSource(source);
        return response;
    }

    /**
     * Collects one asynchronous answer: onSuccess or onError releases the latch. The fields are
     * volatile because the answer arrives on another thread.
     */
    private static class Cb implements GarveVioCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String ok;
        volatile String err;

        @Override
        public void onSuccess(String response) {
            ok = response;
            done.countDown();
        }

        @Override
        public void onError(String error) {
            err = error;
            done.countDown();
        }

        Cb await() throws InterruptedException {
            // Fails the test after 20 seconds with no answer instead of letting it hang.
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }
}
