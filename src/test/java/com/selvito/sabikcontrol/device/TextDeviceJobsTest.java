/*
 * Drives the app end to end for a simulated text-protocol device under Robolectric: each test
 * signs in against a local sign-in server, picks the device from the scan list and then works the
 * DeviceActivity's pager pages and dialogs as a user would, checking both the screen and what the
 * simulated device stored or received. The helpers at the bottom find pages, rows, buttons and
 * dialogs by label or fragment tag and return null until they exist. Every step that waits on
 * device traffic therefore goes through until, which moves the main looper on a frame at a time.
 * setUp must run before open, since open needs the server address and the device; tearDown stops
 * the server and clears the spinner property so neither carries into the next test.
 */
package com.selvito.sabikcontrol.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.device.AppUtils;
import ble.selvito.DeviceListener;

import com.selvito.sabikcontrol.AppDriver;
import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.main.MainActivity;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.ble.SimulatedTextDevice;
import stubs.signin.SignInServer;

/** The text-protocol device's jobs, run from MainActivity against the simulated device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class TextDeviceJobsTest {
    private SignInServer server;
    private SimulatedTextDevice lantern;
    private MainActivity main;
    /**
     * Set only by open(), so every helper that reads screen works only after open or openAndRead.
     */
    private DeviceActivity screen;

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        AppDriver.grantBluetooth();
        server = new SignInServer(0, Path.of("stubs/users.txt"));
        server.start();
        // The base URL is read after start, and useServer runs before any sign-in so the app talks
        // to this server.
        AppDriver.useServer(server.getBaseUrl());
        // spinners select as on a phone (the shadow's own setSelection calls the listener every time)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The device is built out of range; open() brings it into range only after sign-in, so the
        // scan list starts empty.
        lantern = new SimulatedTextDevice("00:11:22:33:44:55", "Harbour light");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void scanConnectAndRead() {
        // The stored name differs from the advertised one, so the test can see the title move from
        // the scan-list name to the device's own value.
        lantern.setValue("BLE device name", "Pier light");
        open();
        ListView devices = main.findViewById(android.R.id.list);
        View item = devices.getChildAt(0);
        assertEquals("Harbour light", ((TextView) item.findViewById(R.id.device_name)).getText().toString());
        // The bars are the first child of the signal container, and the shadow reports which
        // drawable resource they were made from.
        ImageView bars = (ImageView) ((ViewGroup) item.findViewById(R.id.device_signal_image)).getChildAt(0);
        assertEquals(R.drawable.ble_signal_good, shadowOf(bars.getDrawable()).getCreatedFromResId());

        // page(0) is null until the pager creates its fragment; page 1 is checked at once because
        // a ViewPager keeps its neighbouring page created, and both show the reading overlay while
        // parameters load.
        until(() -> page(0) != null && page(0).findViewById(R.id.reading_dialog).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.reading_dialog).getVisibility());
        until(() -> screen.getDevice().getParameters().isReady());
        // Readiness alone is not enough: the overlay is hidden on a later pass, so two frames run
        // before it is checked.
        frames(2);
        assertEquals(View.GONE, page(0).findViewById(R.id.reading_dialog).getVisibility());
        assertEquals("21.5 °C", value(0, "Temperature"));
        assertEquals("Float", value(0, "Charger state"));
        assertEquals("Flash 2 s", value(1, "Flash signal"));
        assertEquals("Harbour light", screen.getActionBar().getTitle());
        // the name comes with the next round of the stream
        until(() -> "Pier light".equals(screen.getActionBar().getTitle()));
    }

    @Test
    public void editsEachKindOfValue() {
        openAndRead();
        pager(1);

        View editor = edit("Sync range");
        pick(editor.findViewById(R.id.parameter_edit_picker_int), 900);
        save(editor);
        until(() -> "900 m".equals(value(1, "Sync range")));
        // The device holds the bare number, while the row adds the unit ("900 m").
        assertEquals("900", lantern.value("Sync range"));
        frames(1);
        // One frame after the save, the changed row is drawn with a coloured background.
        assertNotEquals(Color.TRANSPARENT, ((ColorDrawable) row(1, "Sync range").getBackground()).getColor());

        editor = edit("Light threshold");
        pick(editor.findViewById(R.id.parameter_edit_picker_int), 50);
        // With 50 on the whole-number picker and index 2 on the fraction picker the editor reads
        // "50.10 lx", which is out of range, so save stays disabled; 7 then gives "7.10 lx", which
        // saves.
        pick(editor.findViewById(R.id.parameter_edit_picker_float), 2);
        assertFalse(editor.findViewById(R.id.button_save).isEnabled());
        assertEquals("Out of range: 50.10 lx", text(editor, R.id.parameter_edit_newvalue));
        pick(editor.findViewById(R.id.parameter_edit_picker_int), 7);
        save(editor);
        until(() -> "7.10 lx".equals(value(1, "Light threshold")));

        editor = edit("Device name");
        ((EditText) editor.findViewById(R.id.input_text)).setText("Quay light");
        save(editor);
        until(() -> "Quay light".equals(screen.getActionBar().getTitle()));
        // The "Device name" row writes the device's "BLE device name" value, and the title follows
        // it.
        assertEquals("Quay light", lantern.value("BLE device name"));

        editor = edit("Light mode");
        // The editor's options are looked up by numeric view id; the one with id 2 must show
        // afterwards as the forced-active mode.
        editor.findViewById(2).performClick();
        save(editor);
        until(() -> screen.getString(R.string.enum_name_light_mode_forced_active).equals(value(1, "Light mode")));

        editor = edit("LED intens");
        assertEquals(screen.getString(R.string.max_intensity, 2000), text(editor, R.id.maxIntensitytext));
        pick(editor.findViewById(R.id.intensityPicker), 80);
        // the distance for the flash's 0.5 s on-time at 80 % of 2000
        float distance = AppUtils.estimateDistance(0.5f, 1600);
        // The editor formats the estimate with one decimal in the default locale, so the same
        // String.format gives the expected text.
        assertEquals(String.format("%.1f", distance), text(editor, R.id.milesText));
        save(editor);
        // The row joins the percentage with the nm string for that same distance.
        until(() -> ("80 % " + screen.getString(R.string.nm, distance)).equals(value(1, "LED intens")));
    }

    @Test
    public void pinGateFollowsTheDeviceSetting() {
        // With this setting at 1, opening an editor first asks for the PIN.
        lantern.setValue("BLE PIN code req", "1");
        openAndRead();
        pager(1);
        row(1, "Light mode").performClick();
        until(() -> dialog("PincodeFragmentTag") != null);
        View pad = dialog("PincodeFragmentTag").getView();
        type(pad, R.id.pincode_button_1, R.id.pincode_button_1, R.id.pincode_button_1, R.id.pincode_button_1);
        // Four 1s do not match, so the error shows; it hides again by itself, which the next wait
        // checks.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.pincode_error).getVisibility());
        until(() -> pad.findViewById(R.id.pincode_error).getVisibility() == View.GONE);
        type(pad, R.id.pincode_button_1, R.id.pincode_button_2, R.id.pincode_button_3, R.id.pincode_button_4);
        until(() -> dialog("ParameterEditorDialog") != null);
        dialog("ParameterEditorDialog").getView().findViewById(R.id.button_cancel).performClick();
        // asked once on this page; the pincode itself is asked for every time
        edit("Sync range").findViewById(R.id.button_cancel).performClick();
        row(1, "PIN code").performClick();
        until(() -> dialog("PincodeFragmentTag") != null);
        type(dialog("PincodeFragmentTag").getView(), R.id.pincode_button_1, R.id.pincode_button_2, R.id.pincode_button_3, R.id.pincode_button_4);
        until(() -> dialog("ParameterEditorDialog") != null);
        View editor = dialog("ParameterEditorDialog").getView();
        // The editor starts on the current digits: 1234 puts 4 on the fourth picker, and setting
        // the first to 9 makes 9234.
        assertEquals(4, ((NumberPicker) editor.findViewById(R.id.parameter_edit_picker_pincode_3)).getValue());
        pick(editor.findViewById(R.id.parameter_edit_picker_pincode_0), 9);
        save(editor);
        until(() -> "9234".equals(lantern.value("PIN code")));
    }

    @Test
    public void flashCharacterPresetOrCustom() {
        openAndRead();
        pager(1);
        View editor = edit("Flash signal");
        Spinner spinner = editor.findViewById(R.id.flash_spinner);
        spinner.setSelection(2);
        // With real spinner selection the listener runs on the looper, so frames must pass before
        // the new value shows.
        frames(2);
        assertEquals("1+3", text(editor, R.id.parameter_edit_newvalue));
        save(editor);
        until(() -> "Flash 4 s".equals(value(1, "Flash signal")));
        // The preset is sent with one decimal per number, while the editor showed "1+3".
        assertEquals("1.0+3.0", lantern.value("Flash signal"));

        editor = edit("Flash signal");
        editor.findViewById(R.id.button_edit_flash).performClick();
        until(() -> dialog("FlashSignalEditorDialogFragmentTag") != null);
        View pairs = dialog("FlashSignalEditorDialogFragmentTag").getView();
        // Adding a pair appends a second row (index 1) after the existing one.
        pairs.findViewById(R.id.button_add_pair).performClick();
        ViewGroup rows = pairs.findViewById(R.id.flash_pair_container);
        ((EditText) rows.getChildAt(1).findViewById(R.id.flash_on_value_edit)).setText("0.4");
        EditText off = rows.getChildAt(1).findViewById(R.id.flash_off_value_edit);
        off.setText("6");
        // typed in front of the digit
        off.getText().insert(0, "2.");
        // The pair dialog saves first; after two frames the outer editor holds the new signal and
        // its own save sends it.
        pairs.findViewById(R.id.button_save).performClick();
        frames(2);
        save(editor);
        // The device stores each number with one decimal, while the row shows the short form.
        until(() -> "1.0+3.0+0.4+2.6".equals(lantern.value("Flash signal")));
        until(() -> "1+3+0.4+2.6".equals(value(1, "Flash signal")));
    }

    @Test
    public void commandsPageSendsCommandsAndShowsTheLog() {
        openAndRead();
        pager(2);
        // The buttons appear only once page 2 has been created.
        until(() -> button("Restart") != null);
        button("Restart").performClick();
        until(() -> lantern.commands().contains("RESTART"));
        button("Read log").performClick();
        // Waits both for the dialog and for at least one row in its list.
        until(() -> dialog("DeviceLogViewTag") != null
                && ((ListView) dialog("DeviceLogViewTag").getView().findViewById(R.id.event_log_list)).getChildCount() > 0);
        View log = dialog("DeviceLogViewTag").getView();
        View first = ((ListView) log.findViewById(R.id.event_log_list)).getChildAt(0);
        assertEquals("2024-03-07 09:05", text(first, R.id.log_event_timestamp));
        assertEquals(screen.getString(R.string.event_name_cold_boot), text(first, R.id.log_event_name));
        log.findViewById(R.id.button_share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text puts one event per line, timestamp and event name separated by a tab,
        // lines joined by the system line separator.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("2024-03-07 09:05\t" + screen.getString(R.string.event_name_cold_boot)
                + System.lineSeparator() + "2024-03-07 18:40\t" + screen.getString(R.string.event_name_lantern_started)));
    }

    @Test
    public void linkLostWhileReadingTheLogShowsItsToast() {
        openAndRead();
        pager(2);
        // the device goes out of range as the first part of the log arrives
        screen.getDevice().addListener((DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DeviceListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMessage") && !(Boolean) args[1]) {
                        lantern.dropLink();
                    }
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                }));
        until(() -> button("Read log") != null);
        button("Read log").performClick();
        until(() -> ShadowToast.showedToast(screen.getString(R.string.device_disconnected_while_reading)));
        // Losing the link during the read both shows the toast and closes the device screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void statusStreamsWhileItsTabIsVisible() {
        openAndRead();
        // The status stream runs while page 0 is current; leaving the page stops it and coming
        // back restarts it.
        assertTrue(lantern.isStreaming());
        lantern.setValue("Temperature", "23.0");
        until(() -> "23.0 °C".equals(value(0, "Temperature")));
        pager(1);
        until(() -> !lantern.isStreaming());
        pager(0);
        until(lantern::isStreaming);
        // Returning to the page sends "GET R ON" as the latest command.
        assertEquals("GET R ON", lantern.commands().get(lantern.commands().size() - 1));
    }

    // ---- the user's hands and eyes ----

    /** Signs in, finds the device in the list and opens it. */
    private void open() {
        main = AppDriver.signIn("operator", "secret");
        // from here on, frames (layout, the blink animation) run only as the test moves the clock on
        ShadowChoreographer.setPaused(true);
        // Brought into range only now, so the list is waited on until it holds exactly this one
        // device.
        lantern.setInRange(true);
        ListView devices = main.findViewById(android.R.id.list);
        until(() -> devices.getChildCount() == 1);
        shadowOf(devices).performItemClick(0);
        // Robolectric only records the intent MainActivity asked to start, so the test builds
        // DeviceActivity from that intent and runs it through create, start and resume.
        screen = Robolectric.buildActivity(DeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void openAndRead() {
        open();
        until(() -> screen.getDevice().getParameters().isReady());
    }

    private void pager(int position) {
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The commands page's button with the label, or null. */
    private View button(String label) {
        // Looks only at the container's direct children and matches the whole label.
        ViewGroup buttons = page(2).findViewById(R.id.button_container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View b = buttons.getChildAt(i);
            if (b instanceof Button && ((Button) b).getText().toString().equals(label)) {
                return b;
            }
        }
        return null;
    }

    private static void type(View pad, int... keys) {
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
    }

    /** The view of the pager's page at the position, once it has one. */
    private View page(int position) {
        // The tag a fragment pager adapter gives each page, built from the pager's id and the
        // position used as the item id.
        Fragment f = screen.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return f == null ? null : f.getView();
    }

    /** The row of the named parameter on a page, or null. */
    private View row(int position, String name) {
        // Only rows currently laid out are searched, so a row scrolled off screen gives null;
        // header views have no name label, hence the null check.
        StickyListHeadersListView list = page(position).findViewById(R.id.list);
        for (int i = 0; i < list.getListChildCount(); i++) {
            TextView label = list.getListChildAt(i).findViewById(R.id.group_item_name_label);
            if (label != null && label.getText().toString().equals(name)) {
                return list.getListChildAt(i).findViewById(R.id.group_item_background);
            }
        }
        return null;
    }

    private String value(int position, String name) {
        View row = row(position, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.group_item_value_label)).getText().toString();
    }

    /** Taps the row and returns the editor that opens. */
    private View edit(String name) {
        // Only page 1's rows are used, and the method waits for both the row and the editor
        // dialog.
        until(() -> row(1, name) != null);
        row(1, name).performClick();
        until(() -> dialog("ParameterEditorDialog") != null);
        return dialog("ParameterEditorDialog").getView();
    }

    private DialogFragment dialog(String tag) {
        DialogFragment d = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        // A dialog that is added but not yet attached to the window counts as absent, so callers
        // wait until it is really on screen.
        return d != null && d.getView() != null && d.getView().isAttachedToWindow() ? d : null;
    }

    private static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not call the change listener, so the listener is called by
        // hand with the old and new values, as a user's scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private void save(View editor) {
        View save = editor.findViewById(R.id.button_save);
        // The test fails here rather than clicking when the editor has disabled saving.
        assertTrue(save.isEnabled());
        save.performClick();
    }

    /** Lets the main looper run for some frames. */
    private static void frames(int count) {
        // 17 ms stands for one frame, so frames(2) moves the looper's clock by 34 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17L * count));
    }

    /** Runs the main looper a frame at a time until the condition holds (at most 10 s of real time). */
    private static void until(BooleanSupplier condition) {
        // The deadline is in real nanoseconds, not looper time: 10_000_000_000 ns is 10 s.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // A frame always runs before the first check, so even a condition already true costs
            // one frame.
            frames(1);
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not reached in time", System.nanoTime() < end);
            try {
                // The short sleep gives the server and the simulated device, which work outside
                // the main looper, time to answer.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
