package com.sybevik.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * View manager registered as "ZxingView": an image of the barcode that ZXing draws from the
 * "text" and "format" props (a ZXing BarcodeFormat name, e.g. "QR_CODE" or "CODE_128").
 */
public final class ZxingViewManager extends SimpleViewManager<ZxingViewManager.BarcodeView> {

    /**
     * getName returns this too, so JavaScript finds the view by this string. Renaming it renames
     * the view.
     */
    private static final String TAG = "ZxingView";
    /** Width and height in pixels of the drawn barcode. */
    private static final int SIZE = 400;

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected BarcodeView createViewInstance(ThemedReactContext reactContext) {
        return new BarcodeView(reactContext);
    }

    @ReactProp(name = "text")
    public void setText(BarcodeView view, String text) {
        // The props arrive one at a time. Until both are set, draw clears the image.
        view.text = text;
        draw(view);
    }

    @ReactProp(name = "format")
    public void setFormat(BarcodeView view, String format) {
        view.format = format;
        draw(view);
    }

    /** Draws the barcode from both props; without either, or with ones ZXing rejects, no image. */
    private static void draw(BarcodeView view) {
        // If either prop is missing, the image is cleared rather than keeping an old barcode.
        if (view.text == null || view.format == null) {
            view.setImageDrawable(null);
            return;
        }
        try {
            BitMatrix matrix = new MultiFormatWriter()
                    .encode(view.text, BarcodeFormat.valueOf(view.format), SIZE, SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // The pixel array is sized from the matrix that ZXing returns, not from SIZE.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row. For example, with width 400 the pixel at x 5,
                    // y 2 goes to index 2 * 400 + 5 = 805.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            view.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        } catch (WriterException | IllegalArgumentException e) {
            Log.d(TAG, "No barcode for " + view.format + ": " + e.getMessage());
            view.setImageDrawable(null);
        }
    }

    /** The barcode image with the props it is drawn from. */
    public static final class BarcodeView extends ImageView {
        private String text;
        private String format;

        public BarcodeView(ThemedReactContext context) {
            super(context);
        }
    }
}
