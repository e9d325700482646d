package cn.jiguang.verifysdk.api;

/**
 * Stand-in for JVerification's listener (the SDK is not served): the result of a one-click login.
 */
public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
