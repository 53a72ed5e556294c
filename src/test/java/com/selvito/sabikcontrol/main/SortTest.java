/*
 * Robolectric test of the device list's sort menu. Three simulated lanterns are put in range with
 * distinct names and signal strengths, and the rows' order is checked for name and signal sorting
 * in both directions. A new process and a second sign-in then show that the last choice is
 * restored. The sign-in server is a class rule, shared by the whole class.
 */
package com.selvito.sabikcontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.selvito.sabikcontrol.AppDriver;
import com.selvito.sabikcontrol.R;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ble.SimulatedLantern;

/** The sort job; the list's package is instrumented as in LanternListTest. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selvito.sabikcontrol.main")
public class SortTest {

    @ClassRule
    public static final AppDriver.Server server = new AppDriver.Server();

    /** The names in the list's order, as its rows show them. */
    private static String names(MainActivity main) {
        // Builds each row through the adapter's getView with no recycled view. The order is
        // therefore read from the adapter, whether or not the row is laid out on screen.
        ListView list = main.findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.device_name);
            names.append(i == 0 ? "" : ",").append(name.getText());
        }
        return names.toString();
    }

    private static void choose(MainActivity main, int item) {
        Menu menu = shadowOf(main).getOptionsMenu();
        // performIdentifierAction runs the item as a tap would; the check that follows confirms
        // the menu now shows it as chosen.
        menu.performIdentifierAction(item, 0);
        assertTrue(menu.findItem(item).isChecked());
    }

    @Test
    public void sortsByNameOrSignalBothWaysAndKeepsTheChoice() {
        AppDriver.newProcess();
        AppDriver.grantBluetooth();
        AppDriver.useServer(server.getBaseUrl());
        MainActivity main = AppDriver.signIn("operator", "secret");
        // Charlie is at -65, Alpha at -80 and Bravo at -50. With signal chosen, the test expects
        // descending to put the weakest first (Alpha, Charlie, Bravo) and ascending the strongest
        // first (Bravo, Charlie, Alpha).
        int[] rssi = {-65, -80, -50};
        String[] name = {"Charlie", "Alpha", "Bravo"};
        for (int i = 0; i < 3; i++) {
            SimulatedLantern lantern = new SimulatedLantern("00:11:22:33:44:5" + i, name[i], 1, false);
            lantern.setRssi(rssi[i]);
            lantern.setInRange(true);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_item_sort_by_name).isChecked());
        assertTrue(menu.findItem(R.id.menu_item_sort_order_ascending).isChecked());
        assertEquals("Alpha,Bravo,Charlie", names(main));

        choose(main, R.id.menu_item_sort_order_descending);
        assertEquals("Charlie,Bravo,Alpha", names(main));
        choose(main, R.id.menu_item_sort_by_signal);
        assertEquals("Alpha,Charlie,Bravo", names(main));
        choose(main, R.id.menu_item_sort_order_ascending);
        assertEquals("Bravo,Charlie,Alpha", names(main));
        // Leaves signal descending as the choice that must survive the new process below.
        choose(main, R.id.menu_item_sort_order_descending);

        AppDriver.newProcess();
        main = AppDriver.signIn("operator", "secret");
        menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_item_sort_by_signal).isChecked());
        assertTrue(menu.findItem(R.id.menu_item_sort_order_descending).isChecked());
        // Two seconds of simulated time let the new list's scan find the lanterns again before the
        // order is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Alpha,Charlie,Bravo", names(main));
    }
}
