/*
 * Runs each scan path end to end. The page's call starts a screen, the test builds that screen
 * from the started intent, feeds it a decoded code or Back, and reads the plug-in's answer to call
 * 1. The QR path answers the fixed type QrCode, and the bar code path answers the format's name.
 */
package com.ixdelix.mengmengwo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.MutableLiveData;

import com.getcapacitor.JSObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.ixdelix.mengmengwo.Page;
import com.ixdelix.mengmengwo.QrCodeScanActivity;
import com.ixdelix.mengmengwo.R;
import com.ixdelix.mengmengwo.ZXingScanActivity;
import com.king.zxing.CaptureActivity;
import com.king.zxing.DefaultCameraScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class QrCodePluginTest {

    /** Calls the page's method, opens the screen it started and hands the screen's result back; code null cancels. */
    private static JSObject scan(String method, Class<? extends CaptureActivity> screenType, BarcodeFormat format, String code) throws Exception {
        Page page = new Page();
        page.call("QrCode", method, "{}");
        // page.started also saves this intent, which awaitResult later uses to hand the result
        // back.
        CaptureActivity screen = Robolectric.buildActivity(screenType, page.started()).setup().get();
        page.run(screen);
        // Confirms that the capture layout was inflated, so the screen set up its camera preview.
        assertNotNull(screen.findViewById(R.id.previewView));
        if (code == null) {
            // Back without a result leaves RESULT_CANCELED, which the plug-in answers as error
            // code -1 with an empty code.
            screen.onBackPressed();
        } else {
            // A drawn code, decoded by ZXing, arrives where the camera's frames deliver their results.
            BitMatrix matrix = new MultiFormatWriter().encode(code, format, 240, 120);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                // A row-major walk maps i to x = i % width and y = i / width, so with width 240, i
                // = 241 is (1, 1). Set bits become opaque black and the others opaque white.
                pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
            }
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels))));
            // The library posts frame results to this private LiveData. Setting it on the test's
            // main thread triggers the same handling as a camera frame.
            Field frames = DefaultCameraScan.class.getDeclaredField("mResultLiveData");
            frames.setAccessible(true);
            ((MutableLiveData<Result>) frames.get(screen.getCameraScan())).setValue(result);
        }
        assertTrue(page.awaitResult(screen));
        // Each scan uses a fresh Page, so its one call has callback id 1.
        return page.answer("1").getJSObject("data");
    }

    @Test
    public void scanQRCodeAnswersTheCode() throws Exception {
        JSObject answer = scan("scanQRCode", QrCodeScanActivity.class, BarcodeFormat.QR_CODE, "https://mengmengwo.example/pet/42");
        assertEquals("https://mengmengwo.example/pet/42", answer.getString("scanCode"));
        assertEquals("QrCode", answer.getString("scanCodeType"));
        assertEquals(0, answer.getInt("errorCode"));
        assertEquals("", answer.getString("errorMessage"));
    }

    @Test
    public void scanBarCodeAnswersTheCodeAndItsFormat() throws Exception {
        JSObject answer = scan("scanBarCode", ZXingScanActivity.class, BarcodeFormat.CODE_128, "PET-0042");
        assertEquals("PET-0042", answer.getString("scanCode"));
        assertEquals("CODE_128", answer.getString("scanCodeType"));
        assertEquals(0, answer.getInt("errorCode"));
    }

    @Test
    public void cancelledScreensAnswerErrorCodeMinusOne() throws Exception {
        for (Class<? extends CaptureActivity> screen : new Class[]{QrCodeScanActivity.class, ZXingScanActivity.class}) {
            // Format and code are null, so the helper presses Back.
            JSObject answer = scan(screen == QrCodeScanActivity.class ? "scanQRCode" : "scanBarCode", screen, null, null);
            assertEquals("", answer.getString("scanCode"));
            assertEquals(-1, answer.getInt("errorCode"));
        }
    }
}
