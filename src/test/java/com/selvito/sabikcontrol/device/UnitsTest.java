/*
 * Checks the unit choice on a simulated lantern: with imperial chosen, status and config values
 * show in Fahrenheit and yards, an edit made in yards reaches the device in metres, and the choice
 * is still set after a new process signs in. The screens come from LanternDriver and one sign-in
 * server shared by the whole class; closeAll after each test shuts the screens a test opened.
 * shownValue scrolls a row into view before reading it because the fragment finds only rows that
 * are laid out.
 */
package com.selvito.sabikcontrol.device;

import static com.selvito.sabikcontrol.device.LanternDriver.click;
import static com.selvito.sabikcontrol.device.LanternDriver.page;
import static com.selvito.sabikcontrol.device.LanternDriver.pick;
import static com.selvito.sabikcontrol.device.LanternDriver.position;
import static com.selvito.sabikcontrol.device.LanternDriver.tap;
import static com.selvito.sabikcontrol.device.LanternDriver.tapHeader;
import static com.selvito.sabikcontrol.device.LanternDriver.text;
import static com.selvito.sabikcontrol.device.LanternDriver.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.selvito.sabikcontrol.AppDriver;
import com.selvito.sabikcontrol.R;


import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.ble.SimulatedLantern;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @ClassRule
    public static final AppDriver.Server server = new AppDriver.Server();

    @After
    public void closeScreens() {
        LanternDriver.closeAll();
    }

    /** The status page's row for the parameter, scrolled into view as a user scrolls to it. */
    private static String shownValue(DeviceActivity activity, String name) {
        ParameterListFragment fragment = (ParameterListFragment) LanternDriver.pageFragment(activity, 1);
        StickyListHeadersListView list = fragment.getView().findViewById(R.id.list);
        // findParameterView finds only rows on screen, so the list is scrolled to the row and the
        // looper idled to lay it out first.
        list.setSelection(position(page(activity, 1), name));
        shadowOf(Looper.getMainLooper()).idle();
        View row = fragment.findParameterView(activity.getDevice().getParameters().findParameterByName(name));
        return text(row, R.id.group_item_value_label).trim();
    }

    @Test
    public void imperialShowsYardsAndFahrenheitWritesMetresAndIsKept() {
        SimulatedLantern lantern = new SimulatedLantern("00:11:22:33:44:55", "Lantern A", 1, true);
        DeviceActivity activity = LanternDriver.connect(server.getBaseUrl(), "operator", "secret", lantern);
        assertEquals("25 °C", shownValue(activity, "pcbaTemperature"));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_item_unit_metric).isChecked());

        // the rows on screen refresh when the units change
        menu.performIdentifierAction(R.id.menu_item_unit_imperial, 0);
        assertTrue(menu.findItem(R.id.menu_item_unit_imperial).isChecked());
        // 25 °C × 9/5 + 32 = 77 °F, and switching units alone refreshes the row already on screen.
        assertEquals("77 °F", shownValue(activity, "pcbaTemperature"));
        assertEquals("-", shownValue(activity, "distanceFromGeofenceCenter"));

        ParameterListAdapter config = page(activity, 2);
        // The geofenceSize row is read only after the telemetryEnabled header is tapped.
        tapHeader(config, "telemetryEnabled");
        assertEquals("219 yd", value(config, "geofenceSize"));
        DialogFragment editor = tap(activity, config, "geofenceSize");
        assertEquals("Range: 0 to 5468", text(editor.getView(), R.id.parameter_edit_limit));
        pick(editor, R.id.parameter_edit_picker_int, 547);
        click(editor, R.id.button_save);
        // 547 yd × 0.9144 ≈ 500.2 m, which the device stores as 500; 500 m reads back as 547 yd.
        AppDriver.idleUntil(() -> lantern.geofenceSize == 500 && value(config, "geofenceSize").equals("547 yd"));

        // A new process and sign-in still show imperial checked, so the choice outlives the
        // process.
        AppDriver.newProcess();
        menu = shadowOf(AppDriver.signIn("operator", "secret")).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_menu_units).isVisible() && menu.findItem(R.id.menu_item_unit_imperial).isChecked());
    }
}
