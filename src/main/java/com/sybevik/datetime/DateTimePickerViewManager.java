package com.sybevik.datetime;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * View manager registered as "BNDateTimePicker". The prop setters act on the picker of the view
 * that they are given.
 */
public final class DateTimePickerViewManager extends SimpleViewManager<View> {
    private final Map<View, DateTimePicker> pickers = new WeakHashMap<>();
    private ThemedReactContext mReactContext;
    /**
     * Dates from JavaScript must match DATE_TIME_FORMAT, with day and month names in UK English.
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every setter and by
     * the event sender.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.UK);
    private static WeakReference<Activity> mActivity;
    private static String TAG = "BNDateTimePicker";
    private static String DATE_TIME_FORMAT = "EEE MMM dd yyyy HH:mm";

    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        Intrinsics.checkParameterIsNotNull(reactContext, "reactContext");
        this.mReactContext = reactContext;
        Activity currentActivity = this.mReactContext.getCurrentActivity();
        // The activity is held only weakly. If no activity is current, the picker is built with a
        // null activity.
        DateTimePickerViewManager.mActivity = new WeakReference<>(currentActivity);
        Activity activity = DateTimePickerViewManager.mActivity.get();
        DateTimePicker dateTimeView = new DateTimePicker(activity);
        View view = dateTimeView.getView();
        pickers.put(view, dateTimeView);
        return view;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactProp(
            name = "maximumDate"
    )
    public final void setMaximumDate(View view, String maximumDate) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(maximumDate, "maximumDate");
        Log.d(TAG, "maximumDate - " + maximumDate);
        Calendar end = Calendar.getInstance();

        try {
            Intrinsics.checkExpressionValueIsNotNull(end, "end");
            // A string that fails to parse is logged and ignored, leaving the previous end date in
            // place.
            end.setTime(this.simpleDateFormat.parse(maximumDate));
            pickers.get(view).setEndDate(end);
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        }

    }

    @ReactProp(
            name = "minimumDate"
    )
    public final void setMinimumDate(View view, String minimumDate) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(minimumDate, "minimumDate");
        Log.d(TAG, "minimumDate - " + minimumDate);
        Calendar start = Calendar.getInstance();

        try {
            Intrinsics.checkExpressionValueIsNotNull(start, "start");
            // A string that fails to parse is logged and ignored, leaving the previous start date
            // in place.
            start.setTime(this.simpleDateFormat.parse(minimumDate));
            pickers.get(view).setStartDate(start);
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        }

    }

    @ReactProp(
            name = "mode"
    )
    public final void setDateTimePickerMode(View view, String mode) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(mode, "mode");
        Log.d(TAG, "mode - " + mode);

        try {
            // Any exception from setType, such as an unrecognised mode, is logged and swallowed.
            pickers.get(view).setType(mode);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

    }

    @ReactProp(
            name = "selectedDate"
    )
    public final void setSelectedDate(View view, String selectedDate) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(selectedDate, "selectedDate");
        Log.d(TAG, "selectedDate - " + selectedDate);

        try {
            // The parsed time is written into the Calendar returned by getSelected(). If that is
            // null, the prop is ignored.
            Calendar selected = pickers.get(view).getSelected();
            if (null != selected) {
                selected.setTime(this.simpleDateFormat.parse(selectedDate));
            }


        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
        }

    }

    // Sends the currently selected date to JS as a "topChange" event when set to true.
    @ReactProp(
            name = "getSelectedDate"
    )
    public final void sendSelectedDate(View view, Boolean update) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        // A null prop value, as when the prop is removed, is treated as false.
        if (update == null) {
            return;
        }
        // Only true sends an event and false does nothing. A null result from getSelected() would
        // throw here.
        if (update.booleanValue()) {
            WritableMap event = Arguments.createMap();
            event.putString("selectedDate", this.simpleDateFormat.format(pickers.get(view).getSelected().getTime()));
            this.mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "topChange", event);
        }

    }
}
