/*
 * Robolectric tests of the SDKUtil bridge that Cocos2d-x scripts call: the manifest metadata
 * readers, device and app information, and tablet detection. Before each test, the app's metadata
 * is replaced with a known bundle and a Cocos2dxActivity is started.
 */
package com.selvodex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.selvodex.pwsdk.SdkTestBase;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** What the game's Cocos2d-x scripts read through SDKUtil. */
public class SDKUtilTest extends SdkTestBase {

    private Activity cocos;

    @Before
    public void cocosGame() {
        Bundle md = new Bundle();
        // Readers return text whether a value is stored as an int or a string, so gameid 101 reads
        // as "101".
        md.putInt("android.platform.gameid", 101);
        md.putInt("android.platform.gamepackid", 202);
        md.putString("android.platform.clientScrect", "secret");
        md.putString("android.platform.channel", "huawei");
        md.putString("android.platform.sdk.name", "pwsdk");
        md.putString("android.platform.name", "android");
        md.putString("android.platform.hotupdateurl", "https://cdn.example/hot/");
        md.putString("android.platform.productstype", "inapp");
        md.putInt("android.platform.backPackId", 303);
        // An istest value of 1 reads as true from getIsTest.
        md.putInt("android.platform.sdk.istest", 1);
        md.putInt("game.pack.id", 404);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData = md;
        // setup drives the activity through create, start and resume.
        cocos = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
    }

    @Test
    public void manifestMetaDataReaders() {
        assertEquals("101", SDKUtil.getGameId());
        assertEquals("202", SDKUtil.getGamePackId());
        assertEquals("secret", SDKUtil.getClientScrect());
        assertEquals("huawei", SDKUtil.getChannelId());
        assertEquals("pwsdk", SDKUtil.getPlatformSdkName());
        assertEquals("android", SDKUtil.getPlatformName());
        assertEquals("https://cdn.example/hot/", SDKUtil.getHotUpdateUrl());
        assertEquals("inapp", SDKUtil.getPurchaseProductsType());
        assertEquals("303", SDKUtil.getBackPackId());
        assertTrue(SDKUtil.getIsTest());
        assertEquals("404", SDKUtil.getMetaDataByKey("game.pack.id"));
        // A missing key reads as "0", not as null or an empty string.
        assertEquals("0", SDKUtil.getMetaDataByKey("android.platform.missing"));
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        JSONObject info = new JSONObject(SDKUtil.getSystemInfo());
        assertEquals(cocos.getPackageName(), info.getString("packageName"));
        assertEquals("PlayWahle SDK", info.getString("appName"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
        assertEquals(Build.BRAND, info.getString("deviceBrand"));
        assertEquals(Build.MODEL, info.getString("deviceModel"));
        // The ABIs are joined with a trailing comma, so the text ends with one.
        assertTrue(info.getString("deviceAbi").endsWith(","));
        assertEquals("", SDKUtil.getHumeSDKChannel());
        assertEquals("stand-in", SDKUtil.getHumeSDKVersion());
        // getDeviceUUID2 returns the same value on repeated calls.
        assertEquals(SDKUtil.getDeviceUUID2(), SDKUtil.getDeviceUUID2());
        assertFalse(SDKUtil.isPad());
        Locale before = Locale.getDefault();
        // The default locale is shared across the whole JVM, so it is restored right after the
        // check.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh_CN", SDKUtil.getLanguage());
        Locale.setDefault(before);

        // game and init come from SdkTestBase. After init with this activity, the device id is
        // fixed, and the IMEI and oaid are empty.
        game = cocos;
        init();
        assertEquals("a1b2c3d4e5f60718", SDKUtil.getDeviceUUID());
        assertEquals("", SDKUtil.getDeviceIMEI());
        assertEquals("", SDKUtil.getDeviceOaid());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aTabletIsAPad() {
        assertTrue(SDKUtil.isPad());
    }
}
