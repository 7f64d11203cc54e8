// Stand-in for code-scanner (com.budiyev.android:code-scanner, not served by any registry): holds the
// decode callback and the preview state for its view. The camera is a device, so frames come in
// through decode(Bitmap), which reads a QR code with zxing and, while the preview runs, hands the
// result to the callback and stops the preview (one code per scan, as after a real scan).
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CodeScanner {
    private DecodeCallback decodeCallback;
    private boolean previewActive;

    /** The view only shows the camera preview, which a device without a camera does not have. */
    public CodeScanner(Context context, CodeScannerView scannerView) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    /**
     * Decodes one camera frame. Returns the result, or null when the preview is stopped or the
     * frame holds no readable QR code.
     */
    public Result decode(Bitmap frame) {
        if (!previewActive) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return null;
        }
        previewActive = false;
        if (decodeCallback != null) {
            decodeCallback.onDecoded(result);
        }
        return result;
    }
}
