/*
 * Launches one of two scanner activities for a Capacitor call and turns the activity's result into
 * a JS object. scanQRCode and scanBarCode each start an activity with startActivityForResult and
 * name the callback that Capacitor invokes with the saved call when the activity finishes. The two
 * callbacks differ only in how they read the code: one parses it with CameraScan, the other reads
 * the ScanCode and ScanCodeType extras. Both resolve and never reject; a cancelled or failed scan
 * gives errorCode -1.
 */
package com.ixdelix.mengmengwo.plugins;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.ixdelix.mengmengwo.QrCodeScanActivity;
import com.ixdelix.mengmengwo.ZXingScanActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.king.zxing.CameraScan;

@CapacitorPlugin(name = "QrCode")
public class QrCodePlugin extends Plugin {

    @PluginMethod
    public void scanQRCode(PluginCall call) {
        Intent intent = new Intent(getContext(), QrCodeScanActivity.class);
        // The third argument must equal the @ActivityCallback method name, because Capacitor
        // resolves the callback by that string.
        startActivityForResult(call, intent, "scanQRCodeResult");
    }

    @PluginMethod
    public void scanBarCode(PluginCall call) {
        Intent intent = new Intent(getContext(), ZXingScanActivity.class);
        startActivityForResult(call, intent, "scanBarCodeResult");
    }

    @ActivityCallback
    private void scanQRCodeResult(PluginCall call, ActivityResult result) {

        // A null call means there is no saved call to answer, so the result is dropped.
        if (call == null) {
            return;
        }

        Intent data = result.getData();

        JSObject ret = new JSObject();

        if (result.getResultCode() == Activity.RESULT_OK) {

            String qrCode = CameraScan.parseScanResult(data);
            ret.put("scanCode", qrCode);
            ret.put("scanCodeType","QrCode");
            ret.put("errorCode", 0);
            ret.put("errorMessage", "");

            call.resolve(ret);
        } else {
            // On failure scanCodeType is left out, so callers should check errorCode before
            // reading it.
            ret.put("scanCode", "");
            ret.put("errorCode", -1);
            ret.put("errorMessage", "识别失败");
            call.resolve(ret);
        }
    }

    @ActivityCallback
    private void scanBarCodeResult(PluginCall call, ActivityResult result) {

        if (call == null) {
            return;
        }

        Intent data = result.getData();

        JSObject ret = new JSObject();

        if (result.getResultCode() == Activity.RESULT_OK) {

            String qrCode = data.getStringExtra("ScanCode");
            String codeType = data.getStringExtra("ScanCodeType");
            ret.put("scanCode", qrCode);
            ret.put("scanCodeType",codeType);
            ret.put("errorCode", 0);
            ret.put("errorMessage", "");

            call.resolve(ret);
        } else {
            ret.put("scanCode", "");
            ret.put("errorCode", -1);
            ret.put("errorMessage", "识别失败");
            call.resolve(ret);
        }
    }
}
