package com.sybevik.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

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

import uk.co.eastmidlandstrains.app.MainApplication;
import uk.co.eastmidlandstrains.app.R;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerViewManagerTest {

    private final JavaScriptSide js = new JavaScriptSide();
    private ViewManager manager;
    private View view;
    private ThemedReactContext themed;

    /** BNDateTimePicker from MainApplication's packages, created on a resumed activity. */
    private void createPicker() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = js.start(app);
        // getCurrentActivity below is read from the resumed host, so this has to come first.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        manager = JavaScriptSide.registered(app, context, "BNDateTimePicker");
        themed = new ThemedReactContext(context, context.getCurrentActivity());
        // The tag 7 is the view number named in the events this picker sends.
        view = manager.createView(7, themed, null, null, null);
    }

    /**
     * One prop per update, so the props arrive one at a time in the order they are set.
     */
    private void set(String prop, Object value) {
        ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(JavaOnlyMap.of(prop, value)));
    }

    @Test
    public void propsSetTheSelectionAndGetSelectedDateSendsIt() {
        createPicker();
        // a second picker on the screen leaves the first one's props to it
        View second = manager.createView(8, themed, null, null, null);
        set("minimumDate", "Mon Mar 01 2027 09:00");
        set("maximumDate", "Wed Mar 31 2027 18:00");
        set("selectedDate", "Fri Mar 12 2027 14:30");
        set("minimumDate", "2027-03-05");
        set("mode", "DATE");
        set("getSelectedDate", false);
        set("getSelectedDate", null);
        // getSelectedDate set to false or null sends nothing; only true emits the selection.
        assertTrue(js.received.isEmpty());
        set("getSelectedDate", true);

        // The selection is sent in the same text form it was set in, and the event names the view
        // by its tag.
        assertTrue(js.saw("event topChange {selectedDate=Fri Mar 12 2027 14:30} (view 7)"));
        // DATE mode, in upper case, hides the hour and minute pickers and their separator.
        assertEquals(View.GONE, view.findViewById(R.id.hour).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.minute).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.separator).getVisibility());
        NumberPicker day = view.findViewById(R.id.day);
        // The day picker's value indexes its labels, which hold the weekday and the day of the
        // month.
        assertEquals("Fri, 12", day.getDisplayedValues()[day.getValue()]);
        // Props set on view 7 don't reach the second picker, which keeps its time fields.
        assertEquals(View.VISIBLE, second.findViewById(R.id.hour).getVisibility());
    }

    @Test
    public void aSelectionOutsideTheDaysMovesToTheNearestOne() {
        createPicker();
        set("minimumDate", "Wed Mar 10 2027 00:00");
        set("maximumDate", "Sat Mar 20 2027 00:00");
        set("selectedDate", "Thu Mar 25 2027 14:30");
        set("mode", "datetime");
        set("getSelectedDate", true);

        // A selection past the maximum moves to the maximum's day and keeps its own time of day,
        // 14:30.
        assertTrue(js.received.toString(), js.saw("{selectedDate=Sat Mar 20 2027 14:30}"));
        NumberPicker day = view.findViewById(R.id.day);
        // Days run from the 10th to the 20th, so the 20th is index 10.
        assertEquals(10, day.getValue());
        assertEquals("Sat, 20", day.getDisplayedValues()[day.getValue()]);
        // Lower-case "datetime" is accepted too, and it shows the time fields.
        assertEquals(View.VISIBLE, view.findViewById(R.id.hour).getVisibility());

        set("selectedDate", "Fri Mar 05 2027 14:30");
        set("mode", "datetime");
        set("getSelectedDate", true);
        // A selection before the minimum moves to the minimum's day, again keeping 14:30.
        assertTrue(js.received.toString(), js.saw("{selectedDate=Wed Mar 10 2027 14:30}"));
        assertEquals("Wed, 10", day.getDisplayedValues()[day.getValue()]);
    }
}
