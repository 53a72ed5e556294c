/*
 * Checks the scan list: with Bluetooth off it asks for it to be switched on and lists nothing,
 * once on it lists both simulated lanterns with their fields and icons, drops one that stops being
 * seen, refills after a swipe refresh and stops scanning about a minute later. A second test
 * refuses the permissions and checks that the explanation dialogs appear and no scan starts. All
 * timing goes through idleFor, which moves the main looper's clock.
 */
package com.selvito.sabikcontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvito.sabikcontrol.AppDriver;
import com.selvito.sabikcontrol.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ble.SimulatedLantern;

/**
 * The scan job. The list's package is instrumented so that its wall clock (a device's last sighting)
 * moves with the main looper's clock, as it does on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selvito.sabikcontrol.main")
public class LanternListTest {

    @ClassRule
    public static final AppDriver.Server server = new AppDriver.Server();

    private static void idleFor(int seconds) {
        // Moving the looper's clock also moves the list's wall clock, because its package is
        // instrumented.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // The icon is the first child of the row's container, read back as the resource it was
        // made from.
        return shadowOf(((ImageView) ((android.view.ViewGroup) row.findViewById(id)).getChildAt(0)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void listsLanternsInRangeForgetsStaleOnesRefreshesAndStops() throws Exception {
        AppDriver.newProcess();
        AppDriver.grantBluetooth();
        // Bluetooth is switched off before the screen is built, so the list asks to turn it on
        // instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppDriver.useServer(server.getBaseUrl());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = AppDriver.signIn(screen, "operator", "secret");
        SimulatedLantern current = new SimulatedLantern("00:11:22:33:44:55", "Lantern A", 1, false);
        SimulatedLantern legacy = new SimulatedLantern("00:11:22:33:44:66", "Lantern B", 32, false);
        // RSSI -85 and battery 5 are expected to show as the weakest bars and an empty battery
        // below.
        legacy.setRssi(-85);
        legacy.battery = 5;
        current.setInRange(true);
        legacy.setInRange(true);
        idleFor(2);

        // Bluetooth off: the list asks to switch it on, and scans once it is on and the screen resumes
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertEquals(0, list.getCount());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pausing and resuming re-runs the resume path, which now finds Bluetooth on and starts
        // the scan.
        screen.pause().resume();
        idleFor(2);
        assertEquals(2, list.getCount());
        // getView with no recycled view builds a fresh row from the adapter, independent of what
        // is on screen.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lantern A|M660 4V 38L|White|Flash code: 2|Intensity: 25|Automatic|ALC",
                String.join("|", text(row, R.id.device_name), text(row, R.id.device_model), text(row, R.id.device_led),
                        text(row, R.id.device_flashcode), text(row, R.id.device_intensity), text(row, R.id.device_mode),
                        text(row, R.id.device_alc)));
        TextView alc = row.findViewById(R.id.device_alc);
        assertEquals(R.drawable.ic_done_black_24dp, shadowOf(alc.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
        assertEquals(R.drawable.ble_signal_good, icon(row, R.id.device_signal_image));
        assertEquals(R.drawable.battery_full, icon(row, R.id.device_battery_image));
        row = list.getAdapter().getView(1, null, list);
        // Lantern B's flash code and intensity are empty, hence the empty fields between the
        // separators.
        assertEquals("Lantern B|SBT|||RFM", String.join("|", text(row, R.id.device_name), text(row, R.id.device_model),
                text(row, R.id.device_flashcode), text(row, R.id.device_intensity), text(row, R.id.device_alc)));
        alc = row.findViewById(R.id.device_alc);
        assertEquals(R.drawable.ic_cancel_black_24dp, shadowOf(alc.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
        assertEquals(R.drawable.ble_signal_weekest, icon(row, R.id.device_signal_image));
        assertEquals(R.drawable.battery_empty, icon(row, R.id.device_battery_image));

        legacy.setInRange(false);
        // After going out of range the lantern is still listed after 10 s and gone after 20 s, so
        // the stale cutoff lies between the two.
        idleFor(10);
        assertEquals(2, list.getCount());
        idleFor(10);
        assertEquals(1, list.getCount());

        // the swipe's end hands on to the list's refresh listener
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its listener private; it is read by reflection and called as
        // the end of a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        legacy.setInRange(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh empties the list at once; two seconds later both lanterns, the second back in
        // range, are listed again.
        assertEquals(0, list.getCount());
        idleFor(2);
        assertEquals(2, list.getCount());

        TextView title = main.getActionBar().getCustomView().findViewById(R.id.main_title);
        // Counting from the refresh, the title still reads scanning at 59 s and has stopped at 61
        // s, with no active scans left.
        idleFor(57);
        assertEquals(main.getString(R.string.title_scanning_lanterns), title.getText().toString());
        idleFor(2);
        assertEquals(main.getString(R.string.title_stopped_scanning_lanterns), title.getText().toString());
        assertTrue(activeScans().isEmpty());
    }

    @Test
    public void refusedPermissionsShowTheExplanationsAndNoScanStarts() {
        AppDriver.newProcess();
        // Bluetooth is on but no permissions are granted, so sign-in shows the explanation dialog
        // first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppDriver.useServer(server.getBaseUrl());
        MainActivity main = AppDriver.signIn("operator", "secret");
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.location_and_bluetooth_access_title), shadowOf(explanation).getTitle());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the system's permission screen is interrupted (no answers), then answers: all refused
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled result with no data counts as an interrupted request: nothing new is shown
        // and the explanation stays the latest dialog.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(explanation, ShadowDialog.getLatestDialog());
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The answer repeats the requested names with one -1 (PERMISSION_DENIED) per name, three
        // here.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1, -1, -1}));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(main.getString(R.string.no_access_title), shadowOf(refused).getTitle());

        new SimulatedLantern("00:11:22:33:44:55", "Lantern A", 1, false).setInRange(true);
        // Six seconds with a lantern in range start no scan and list nothing, since access was
        // refused.
        idleFor(6);
        assertTrue(activeScans().isEmpty());
        assertEquals(0, ((ListView) main.findViewById(android.R.id.list)).getCount());
    }
}
