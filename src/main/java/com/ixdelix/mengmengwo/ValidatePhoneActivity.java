/*
 * Runs one verification per launch and then finishes. The SDK's login token goes to the REST
 * service on a worker thread, the answer is decrypted, and every path ends in finishWith. A
 * failure at any step gives RESULT_CANCELED with an empty number and a message, so the caller
 * always gets both extras.
 */
package com.ixdelix.mengmengwo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.ixdelix.mengmengwo.service.MetaDataService;
import com.ixdelix.mengmengwo.utils.JVerificationErrorMessage;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Validates the phone's number with JVerification's one-click login: the SDK gives a login token,
 * JVerification's REST service exchanges it for the number encrypted with the app's RSA public
 * key, and the app's private key decrypts it. The result carries the "PhoneNumber" and
 * "ErrorMessage" extras that ValidatePhonePlugin reads.
 */
public class ValidatePhoneActivity extends Activity {

    private static final String LOGIN_TOKEN_VERIFY_URL = "https://api.verification.jpush.cn/v1/web/loginTokenVerify";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK calls back with a code, a content string and the operator. Only code 6000 is
        // taken as success, with content used as the login token; any other code finishes at once
        // with the message built from code and content.
        JVerificationInterface.loginAuth(this, (code, content, operator) -> {
            if (code == 6000) {
                // The request blocks on the network, so it runs on a new thread rather than in the
                // SDK callback.
                new Thread(() -> verifyLoginToken(content)).start();
            } else {
                finishWithError(code, content);
            }
        });
    }

    // Runs off the main thread: the service answers over the network.
    private void verifyLoginToken(String loginToken) {
        MetaDataService metaData = new MetaDataService(this);
        try {
            URL url = new URL(metaData.getApplicationStringValue("JVERIFICATION_API_URL", LOGIN_TOKEN_VERIFY_URL));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            String credentials = metaData.getJPushAppKey() + ":" + metaData.getJPushMasterSecret();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Basic authentication with the app key and master secret. NO_WRAP keeps the Base64
            // text on one line, since a line break would end the header value.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("loginToken", loginToken).toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws for an HTTP error status, and the catch below turns that into
            // a cancelled result with the exception's message.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            int code = answer.getInt("code");
            // Only code 8000 carries the encrypted number; any other code ends with the service's
            // content as the error text.
            if (code != 8000) {
                finishWithError(code, answer.optString("content"));
                return;
            }
            Cipher cipher = Cipher.getInstance("RSA");
            // The private key comes from app metadata as Base64 PKCS#8 DER. A missing or malformed
            // key throws, which ends in a cancelled result.
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(metaData.getJVerificationPrivatekey(), Base64.DEFAULT))));
            String phoneNumber = new String(cipher.doFinal(Base64.decode(answer.getString("phone"), Base64.DEFAULT)), StandardCharsets.UTF_8);
            finishWith(RESULT_OK, phoneNumber, "");
        } catch (Exception e) {
            finishWith(RESULT_CANCELED, "", e.getMessage());
        }
    }

    private void finishWithError(int code, String content) {
        finishWith(RESULT_CANCELED, "", new JVerificationErrorMessage().GetErrorMessage(code, content));
    }

    private void finishWith(int resultCode, String phoneNumber, String errorMessage) {
        // This is called from the SDK callback and from the worker thread alike, so setting the
        // result and finishing are posted to the UI thread.
        runOnUiThread(() -> {
            Intent data = new Intent();
            data.putExtra("PhoneNumber", phoneNumber);
            data.putExtra("ErrorMessage", errorMessage);
            setResult(resultCode, data);
            finish();
        });
    }
}
