/*
 * Hands a decoded barcode straight back to the caller and closes, instead of using zxing-lite's
 * default handling.
 */
package com.ixdelix.mengmengwo;

import android.content.Intent;

import com.google.zxing.Result;
import com.king.zxing.CaptureActivity;

/**
 * Barcode scan screen: returns the decoded text and its format in the extras that
 * QrCodePlugin.scanBarCodeResult reads.
 */
public class ZXingScanActivity extends CaptureActivity {

    @Override
    public boolean onScanResultCallback(Result result) {
        Intent data = new Intent();
        data.putExtra("ScanCode", result.getText());
        // name() gives the enum constant's name, such as CODE_128, and the page receives it
        // unchanged.
        data.putExtra("ScanCodeType", result.getBarcodeFormat().name());
        setResult(RESULT_OK, data);
        finish();
        // The result is handled here, so the library's own handling is skipped.
        return true;
    }
}
