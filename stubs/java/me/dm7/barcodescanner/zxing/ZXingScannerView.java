/*
 * Stand-in for the barcode scanner view library's ZXingScannerView (me.dm7.barcodescanner.zxing),
 * which no registry here serves. Only what the app calls: the constructor, setResultHandler,
 * startCamera, stopCamera and the ResultHandler interface. There is no camera here: a frame the
 * camera would deliver is handed to onPreviewFrame (tests do this); while the camera is started,
 * each frame is decoded with the barcode core library and a decoded Result goes to the handler.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** One camera frame as ARGB pixels, row by row. A frame with no readable code is skipped. */
    public void onPreviewFrame(int[] argbPixels, int width, int height) {
        if (!cameraStarted || resultHandler == null) {
            return;
        }
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, argbPixels))));
        } catch (NotFoundException e) {
            return;
        } finally {
            reader.reset();
        }
        resultHandler.handleResult(result);
    }
}
