package com.ixdelix.mengmengwo;

import com.king.zxing.CaptureActivity;

/**
 * QR code scan screen: zxing-lite's own screen and result handling, which returns the code under
 * CameraScan.SCAN_RESULT for QrCodePlugin to read with CameraScan.parseScanResult.
 */
public class QrCodeScanActivity extends CaptureActivity {
}
