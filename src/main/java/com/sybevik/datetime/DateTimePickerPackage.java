package com.sybevik.datetime;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers no native modules and only DateTimePickerViewManager.
 */
public final class DateTimePickerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        Intrinsics.checkParameterIsNotNull(reactContext, "reactContext");
        List<NativeModule> modules = Collections.emptyList();
        Intrinsics.checkExpressionValueIsNotNull(modules, "emptyList<NativeModule>()");
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        Intrinsics.checkParameterIsNotNull(reactContext, "reactContext");
        // Each call creates a new manager, so every manager has its own picker, context and date
        // format.
        return Arrays.asList(new ViewManager[]{new DateTimePickerViewManager()});
    }
}
