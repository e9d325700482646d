/*
 * Runs phone-number verification through the JVerification SDK. checkVerifyEnable reports whether
 * the current network allows verification and adds an explanation when it does not. validatePhone
 * opens ValidatePhoneActivity, and validatePhoneResult turns its PhoneNumber and ErrorMessage
 * extras into the call's result. Every outcome resolves, and a failure shows as an empty
 * phoneNumber.
 */
package com.ixdelix.mengmengwo.plugins;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.ixdelix.mengmengwo.ValidatePhoneActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ValidatePhone")
public class ValidatePhonePlugin extends Plugin {


    @PluginMethod
    public void checkVerifyEnable(PluginCall call) {
        // The activity serves as the Context the SDK check needs.
        boolean verifyEnable = JVerificationInterface.checkVerifyEnable(getActivity());
        JSObject ret = new JSObject();
        ret.put("enable", verifyEnable);
        if (!verifyEnable) {
            ret.put("errorMessage", "当前网络环境不支持认证,请确保手机安装了SIM卡，以及当前手机使用SIM通过移动网络环境上网。");
        } else {
            ret.put("errorMessage", "");
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void validatePhone(PluginCall call){
        Intent intent = new Intent(getActivity(), ValidatePhoneActivity.class);
        // The string must equal validatePhoneResult, the @ActivityCallback that Capacitor invokes
        // by name.
        startActivityForResult(call, intent,"validatePhoneResult");
    }


    @ActivityCallback
    private void validatePhoneResult(PluginCall call, ActivityResult result) {

        if (call == null) {
            return;
        }

        // A screen left with Back hands back no data, and then no extras.
        Intent data = result.getData() != null ? result.getData() : new Intent();

        // Both extras are read before the result code is checked. On failure only ErrorMessage is
        // used, and it is null when the activity set none, such as after Back.
        String phoneNumber = data.getStringExtra("PhoneNumber");
        String errorMessage = data.getStringExtra("ErrorMessage");
        if (result.getResultCode() != Activity.RESULT_OK) {

            JSObject ret = new JSObject();
            ret.put("phoneNumber", "");
            ret.put("errorMessage", errorMessage);
            call.resolve(ret);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("phoneNumber", phoneNumber);
        ret.put("errorMessage", "");
        call.resolve(ret);
    }


}
