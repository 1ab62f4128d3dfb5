/*
 * One Robolectric test drives both examples against two servers it starts. It writes the manifest
 * meta-data both SDKs read and builds GameActivity, then waits for an Activity the SDK starts. It
 * prints PW_MainService's init flags, then runs OpenSdkExample and waits for a valid token.
 */
package com.selvodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.garvevio.opensdk.m.SdkState;
import com.selvodex.pwsdk.service.PW_MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.garvevio.GarveVioServerStandIn;
import stubs.sdkserver.SdkServerStandIn;

/**
 * Runs the examples with Robolectric as the Android host and the stand-ins in stubs/ serving:
 * `mvn -Pexamples test`. The meta-data below is what a game's manifest would hold.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExamples {

    @Test
    public void run() throws Exception {
        SdkServerStandIn.start();
        GarveVioServerStandIn garveVio = GarveVioServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        // Ints are stored as ints; SdkUtils.getMetaData turns such values into text, so 101
        // becomes "101".
        meta.putInt("android.platform.gameid", 101);
        meta.putInt("android.platform.gamepackid", 2001);
        meta.putString("android.platform.clientScrect", "example-secret");
        meta.putString("com.garvevio.APP_ID", "example-app");
        // The server's own public key, so the signatures it makes can be checked by
        // Crypto.verifySign.
        meta.putString("com.garvevio.PUBLIC_KEY", garveVio.publicKeyBase64());
        meta.putString("com.garvevio.CHANNEL_DOMAIN", GarveVioServerStandIn.URL);
        // Writes the Bundle into the package's ApplicationInfo, which getApplicationInfo with
        // GET_META_DATA later returns.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = meta;

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Intent screen = null;
        // Polls at most 100 times 100 ms, about 10 s, until an Activity has been started; each
        // round idles the main looper so posted work runs.
        for (int i = 0; i < 100 && screen == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            screen = shadowOf(game).getNextStartedActivity();
        }
        PW_MainService sdk = PW_MainService.getInstance();
        System.out.println("init settings: register " + sdk.isOpenRegister() + ", tourist " + sdk.isCanTouristLogin
                + ", wechat " + sdk.isOpenWxLogin() + ", anti-addiction " + sdk.isIndulge
                + ", review " + sdk.isReview + ", marquee " + sdk.getShowMarquee());
        System.out.println("login screen: " + (screen == null ? "none" : screen.getComponent().getClassName()));

        OpenSdkExample.requestToken(app);
        // The same 10-second bound, ending as soon as SdkConfig holds an unexpired token.
        for (int i = 0; i < 100 && !SdkState.getSdkConfig().isTokenValid(); i++) Thread.sleep(100);
        Thread.sleep(300);
    }
}
