/*
 * Opens lantern screens the way the framework does: it signs in through AppDriver, brings the
 * simulated lanterns into range, and starts DeviceActivity from the intent the device list sent.
 * Every screen it starts is kept in one static list, which recreate searches and closeAll destroys
 * and empties. The list is static and shared by all tests in the process, so each test must call
 * closeAll when it ends. The page, row and dialog helpers run the main looper after each action,
 * so the caller sees the result of the touch at once.
 */
package com.selvito.sabikcontrol.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selvito.sabikcontrol.AppDriver;
import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.main.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.ble.SimulatedLantern;

/**
 * Drives the lantern jobs for the tests: the device list with simulated lanterns in range after
 * signing in, a lantern's screen opened from it as the framework opens it, and its pages, rows and
 * dialogs as a user touches them.
 */
final class LanternDriver {

    /**
     * Shared by every test in the process. Entries stay until closeAll, so a screen that has
     * finished but was never closed remains here.
     */
    private static final List<ActivityController<DeviceActivity>> opened = new ArrayList<>();

    private LanternDriver() {
    }

    /** Signs in (Bluetooth on, permissions granted) and lets the lanterns' advertisements reach the list. */
    static MainActivity listWith(String serverUrl, String user, String password, SimulatedLantern... lanterns) {
        // The order matters: singletons are cleared first, Bluetooth is granted and the server is
        // set before the login, and the lanterns come into range only once the device list is
        // showing.
        AppDriver.newProcess();
        AppDriver.grantBluetooth();
        AppDriver.useServer(serverUrl);
        MainActivity main = AppDriver.signIn(user, password);
        for (SimulatedLantern lantern : lanterns) {
            lantern.setInRange(true);
        }
        // Two seconds of looper time lets the advertisements reach the list. A longer scan
        // interval in the app would leave the list empty here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /** Taps the first lantern in the list and starts its screen with the intent MainActivity started. */
    static DeviceActivity select(MainActivity main) {
        ListView list = main.findViewById(android.R.id.list);
        // Always picks the first row, so with several lanterns the first one listed is opened.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ActivityController<DeviceActivity> controller =
                Robolectric.buildActivity(DeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Signs in, opens the lantern's screen and waits until its values are read. */
    static DeviceActivity connect(String serverUrl, String user, String password, SimulatedLantern lantern) {
        DeviceActivity activity = select(listWith(serverUrl, user, password, lantern));
        AppDriver.idleUntil(() -> activity.getDevice().getParameters().isReady());
        return activity;
    }

    /** Rotates the screen: the framework recreates the activity. */
    static DeviceActivity recreate(DeviceActivity activity) {
        for (ActivityController<DeviceActivity> controller : opened) {
            if (controller.get() == activity) {
                // The controller stays in the list, and from now on its get() returns the new
                // activity.
                return controller.recreate().get();
            }
        }
        throw new AssertionError("not opened by the driver");
    }

    /** Ends the screens the test opened, as the framework ends a finished activity. */
    static void closeAll() {
        for (ActivityController<DeviceActivity> controller : opened) {
            // The framework's order for ending a finished activity: pause, then stop, then
            // destroy.
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    static Fragment pageFragment(DeviceActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Pages are numbered from 1 for callers, but the pager counts from 0.
        pager.setCurrentItem(page - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Looks up the fragment by the tag that FragmentPagerAdapter gives the fragment at each
        // position, so it only finds pages the pager has already created.
        return activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + (page - 1));
    }

    /** Shows the page (1 to 4) and returns its list's adapter. */
    static ParameterListAdapter page(DeviceActivity activity, int page) {
        StickyListHeadersListView list = pageFragment(activity, page).getView().findViewById(R.id.list);
        return (ParameterListAdapter) list.getAdapter();
    }

    static int position(ParameterListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((DeviceParameter) adapter.getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        // -1 also covers rows whose group is collapsed, because the adapter leaves them out.
        return -1;
    }

    /** The row the list shows for the parameter. */
    static View row(ParameterListAdapter adapter, String name) {
        // Passing no recycled view builds a fresh row every time, so each read reflects the
        // adapter's current data.
        return adapter.getView(position(adapter, name), null, null);
    }

    static String value(ParameterListAdapter adapter, String name) {
        // Trimmed because the value label can carry surrounding whitespace.
        return text(row(adapter, name), R.id.group_item_value_label).trim();
    }

    /** Taps the header of the parameter's group. */
    static void tapHeader(ParameterListAdapter adapter, String name) {
        adapter.getHeaderView(position(adapter, name), null, null).findViewById(R.id.group_header_cell).performClick();
    }

    /** Taps the parameter's row and returns the dialog it opens (the editor or the PIN dialog), if any. */
    static DialogFragment tap(DeviceActivity activity, ParameterListAdapter adapter, String name) {
        row(adapter, name).findViewById(R.id.group_item_background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor tag is checked before the PIN tag. Null means the tap opened neither dialog.
        return dialog(activity, "ParameterEditorDialog", "PincodeFragmentTag");
    }

    static DialogFragment dialog(DeviceActivity activity, String... tags) {
        for (String tag : tags) {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            // A fragment that can still be found by its tag but is no longer added counts as
            // closed.
            if (fragment != null && fragment.isAdded()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    /** Turns the dialog's number picker to the value, as a user's swipe does. */
    static void pick(DialogFragment dialog, int id, int value) {
        NumberPicker picker = dialog.getDialog().findViewById(id);
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not call the change listener, so the listener is called by
        // hand to make the dialog react as it would to a swipe.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    static void click(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        // Running the looper lets the dialog's save or cancel work finish before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
