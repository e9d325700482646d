/*
 * Robolectric tests drive the ValidatePhone plugin through Page and read the "data" object of each
 * JSON answer. setUp makes an RSA key pair and starts a local LoginTokenVerifyServer that holds
 * the public key. It writes the matching credentials, the private key and the service URL into the
 * app's meta-data, and fakes a ready SIM with a line number on mobile data. checkVerifyEnable
 * answers directly, but validatePhone answers only after ValidatePhoneActivity has run. Failure
 * cases change the network or the meta-data between calls in one test, since each call sees
 * whatever state is current.
 */
package com.ixdelix.mengmengwo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.jiguang.verifysdk.api.LoginTokenVerifyServer;

import com.getcapacitor.JSObject;
import com.ixdelix.mengmengwo.Page;
import com.ixdelix.mengmengwo.ValidatePhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class ValidatePhonePluginTest {

    private Page page;
    private LoginTokenVerifyServer service;
    /**
     * This is the live meta-data Bundle of the app's package info, kept so a test can overwrite a
     * value, such as the master secret, after setUp.
     */
    private Bundle metaData;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        // Each test gets a fresh key pair: the service encrypts numbers with the public half and
        // the meta-data carries the private half, so only this pair matches.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        service = new LoginTokenVerifyServer("app-key", "master-secret", keys.getPublic());
        metaData = shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("JPUSH_APPKEY", "app-key");
        metaData.putString("JPUSH_MASTERSECRET", "master-secret");
        metaData.putString("JVERIFICATION_PRIVATEKEY", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP));
        metaData.putString("JVERIFICATION_API_URL", service.url());
        TelephonyManager telephony = (TelephonyManager) page.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM on a mobile connection is exactly what
        // JVerificationInterface.checkVerifyEnable checks; loginAuth ties the line number to each
        // token it issues.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setLine1Number("13800138000");
        network(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void tearDown() {
        // Stops the HttpServer at once, so each test's server and port are released.
        service.close();
    }

    private void network(int type) {
        // The network is always connected and available, so its type alone decides whether
        // checkVerifyEnable passes.
        shadowOf((ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private JSObject validatePhone() throws Exception {
        page.call("ValidatePhone", "validatePhone", "{}");
        // validatePhone has no answer until ValidatePhoneActivity runs; it is built from the
        // intent that page.started() returns, and awaitResult must report true.
        ValidatePhoneActivity screen = Robolectric.buildActivity(ValidatePhoneActivity.class, page.started()).setup().get();
        assertTrue(page.awaitResult(screen));
        // The answer is read from the last message that Page recorded.
        return new JSObject(page.messages.get(page.messages.size() - 1)).getJSObject("data");
    }

    @Test
    public void checkVerifyEnableNeedsAReadySimOnMobileData() throws Exception {
        JSObject answer = page.call("ValidatePhone", "checkVerifyEnable", "{}").getJSObject("data");
        assertEquals(true, answer.getBoolean("enable"));
        assertEquals("", answer.getString("errorMessage"));
        // Wi-Fi fails the TYPE_MOBILE check, so enable turns false even though the SIM stays
        // ready.
        network(ConnectivityManager.TYPE_WIFI);
        answer = page.call("ValidatePhone", "checkVerifyEnable", "{}").getJSObject("data");
        assertEquals(false, answer.getBoolean("enable"));
        assertEquals("当前网络环境不支持认证,请确保手机安装了SIM卡，以及当前手机使用SIM通过移动网络环境上网。", answer.getString("errorMessage"));
    }

    @Test
    public void validatePhoneAnswersTheSimsNumber() throws Exception {
        JSObject answer = validatePhone();
        assertEquals("13800138000", answer.getString("phoneNumber"));
        assertEquals("", answer.getString("errorMessage"));
    }

    @Test
    public void failuresAnswerAnErrorMessageAndNoNumber() throws Exception {
        // On Wi-Fi the stub's loginAuth reports code 2016 and issues no token.
        network(ConnectivityManager.TYPE_WIFI);
        JSObject answer = validatePhone();
        assertEquals("", answer.getString("phoneNumber"));
        assertEquals("当前网络环境不支持认证", answer.getString("errorMessage"));

        network(ConnectivityManager.TYPE_MOBILE);
        // A token is still issued, but the Basic auth built from the wrong secret no longer
        // matches the server's, so it answers 8001 with "get phone fail", which the error message
        // repeats.
        metaData.putString("JPUSH_MASTERSECRET", "wrong-secret");
        answer = validatePhone();
        assertEquals("", answer.getString("phoneNumber"));
        assertEquals("未知错误：get phone fail", answer.getString("errorMessage"));

        // Left with Back, the screen hands back no data.
        page.call("ValidatePhone", "validatePhone", "{}");
        page.started();
        page.result(Activity.RESULT_CANCELED, null);
        assertEquals("", page.answer("3").getJSObject("data").getString("phoneNumber"));
    }
}
