package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for JiGuang's JVerification SDK (not served): verification needs a ready SIM and a
 * mobile data connection; a one-click login then issues a fresh login token for the SIM's line
 * number, which LoginTokenVerifyServer exchanges for that number.
 */
public class JVerificationInterface {

    static final Map<String, String> issuedTokens = Collections.synchronizedMap(new HashMap<>());
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean checkVerifyEnable(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return telephony.getSimState() == TelephonyManager.SIM_STATE_READY
                && network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * This answers at once on the calling thread and shows no authorization page, unlike
     * JVerification, whose loginAuth opens its one-click login screen and reports later.
     */
    public static void loginAuth(Context context, VerifyListener listener) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (appContext == null) {
            listener.onResult(3001, "not init", "");
        } else if (!checkVerifyEnable(context)) {
            listener.onResult(2016, "network type not supported", telephony.getSimOperatorName());
        } else {
            String token = UUID.randomUUID().toString();
            issuedTokens.put(token, telephony.getLine1Number());
            listener.onResult(6000, token, telephony.getSimOperatorName());
        }
    }
}
