import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import javascript.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import uk.co.eastmidlandstrains.app.MainApplication;
import uk.co.eastmidlandstrains.app.R;

/**
 * The React Native host's part: starts MainApplication, builds a ReactApplicationContext on it,
 * creates every package's modules and view managers and calls them as JavaScript would; the
 * JavaScript side prints what it receives. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final JavaScriptSide js = new JavaScriptSide();
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Map<String, ViewManager> views = new HashMap<>();

    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = js.start(app);
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                System.out.println("module " + module.getName());
                modules.put(module.getName(), module);
            }
            for (ViewManager view : reactPackage.createViewManagers(context)) {
                System.out.println("view manager " + view.getName());
                views.put(view.getName(), view);
            }
        }
        pickerAndBarcode(context);
    }

    /**
     * BNDateTimePicker on a resumed activity with every prop set as JavaScript would (one date
     * malformed), then a ZxingView barcode, saved as target/barcode.png.
     */
    private void pickerAndBarcode(ReactApplicationContext context) throws Exception {
        ShadowLog.stream = System.out;
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        ThemedReactContext themed = new ThemedReactContext(context, context.getCurrentActivity());
        ViewManager picker = views.get("BNDateTimePicker");
        View view = picker.createView(11, themed, null, null, null);
        setProps(picker, view, "minimumDate", "Mon Mar 01 2027 09:00");
        setProps(picker, view, "maximumDate", "Wed Mar 31 2027 18:00");
        setProps(picker, view, "selectedDate", "Fri Mar 12 2027 14:30");
        setProps(picker, view, "maximumDate", "31/03/2027 18:00");
        setProps(picker, view, "mode", "date");
        System.out.println("hour picker shown: " + (view.findViewById(R.id.hour).getVisibility() == View.VISIBLE));
        setProps(picker, view, "getSelectedDate", true);

        ViewManager barcode = views.get("ZxingView");
        ImageView image = (ImageView) barcode.createView(12, themed, null, null, null);
        setProps(barcode, image, "text", "Nottingham to Sheffield, 1 adult", "format", "QR_CODE");
        File png = new File("target/barcode.png");
        try (OutputStream out = new FileOutputStream(png)) {
            ((BitmapDrawable) image.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("barcode saved to " + png.getAbsolutePath());
        ShadowLog.stream = null;
    }

    /**
     * Sets props through React Native's @ReactProp setters, as its UIManager does. (ViewManager's
     * updateProperties also updates accessibility, which needs androidx classes not on Maven
     * Central.)
     */
    private static void setProps(ViewManager manager, View view, Object... keysAndValues) {
        ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
    }
}
