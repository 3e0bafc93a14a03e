package com.sybevik.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import javascript.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.eastmidlandstrains.app.MainApplication;

/**
 * Props go through ViewManagerPropertyUpdater, the path React Native uses, so the prop names and
 * their types are tested as well as the drawing.
 */
@RunWith(RobolectricTestRunner.class)
public class ZxingViewManagerTest {

    private ViewManager manager;
    private ImageView view;

    /** ZxingView from MainApplication's packages. */
    private void createBarcode() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new JavaScriptSide().start(app);
        manager = JavaScriptSide.registered(app, context, "ZxingView");
        view = (ImageView) manager.createView(3, new ThemedReactContext(context, app), null, null, null);
    }

    /**
     * Arguments alternate prop name and value, and all of them go in one update, as a single
     * render from JavaScript would send them.
     */
    private void set(Object... keysAndValues) {
        ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
    }

    @Test
    public void drawsTheTextInTheFormat() throws Exception {
        createBarcode();
        set("format", "CODE_128", "text", "TKT-0042");

        // The drawn bitmap is read back with ZXing, so this checks what was drawn rather than only
        // that some drawable was set.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        assertEquals("TKT-0042", result.getText());
        assertEquals("CODE_128", result.getBarcodeFormat().name());
    }

    @Test
    public void noImageUntilBothPropsAndNoneForWhatZxingRejects() {
        createBarcode();
        set("text", "12345");
        // Text alone draws nothing; both props are needed.
        assertNull(view.getDrawable());

        set("format", "QR_CODE");
        set("format", "NO_SUCH_FORMAT");
        // QR_CODE is set first, so a null here means the unknown format cleared the image rather
        // than that none was ever drawn.
        assertNull(view.getDrawable());

        set("format", "QR_CODE");
        set("format", "EAN_13", "text", "not digits");
        // EAN_13 takes digits only, so ZXing rejects this text and no image is left.
        assertNull(view.getDrawable());
    }
}
