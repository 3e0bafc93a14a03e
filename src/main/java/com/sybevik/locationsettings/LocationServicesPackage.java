/*
 * Registers LocationServicesDialogBoxModule with React Native. When the host app includes this
 * package, React calls createNativeModules with the application context and gets a list holding
 * one new module instance. createViewManagers returns an empty list because the package adds no
 * views.
 */
package com.sybevik.locationsettings;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationServicesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {

        ArrayList<NativeModule> modules = new ArrayList<>();
        modules.add(new LocationServicesDialogBoxModule(reactApplicationContext));
        return modules;

    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {

        return Collections.emptyList();
    }
}
