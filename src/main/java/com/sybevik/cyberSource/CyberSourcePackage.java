package com.sybevik.cyberSource;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers CyberSourceModule as the only native module and no view managers.
 */
public final class CyberSourcePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        Intrinsics.checkParameterIsNotNull(reactContext, "reactContext");
        // A new list and module are built on each call, so each React context gets its own module
        // instance.
        ArrayList modules = new ArrayList();
        modules.add(new CyberSourceModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        Intrinsics.checkParameterIsNotNull(reactContext, "reactContext");
        return CollectionsKt.emptyList();
    }
}
