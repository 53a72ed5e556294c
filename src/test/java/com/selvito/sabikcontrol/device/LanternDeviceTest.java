/*
 * End-to-end Robolectric tests of the lantern screen, run against a simulated Bluetooth lantern
 * and the sign-in server shared by the class rule. Each test signs in through LanternDriver, opens
 * the lantern from the device list and waits until its parameters are read. It then acts on pages,
 * rows and dialogs the way a user would, and checks both the lantern's own fields and what the
 * rows show. Writes are asynchronous, so each check waits with AppDriver.idleUntil until the
 * lantern field and the row both agree. The After method closes the screens so the next test
 * starts without a live connection.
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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import app.device.LoadingDialog;

import com.selvito.sabikcontrol.AppDriver;
import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameters;
import com.selvito.sabikcontrol.main.DeviceListFragment;
import com.selvito.sabikcontrol.main.MainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ble.SimulatedLantern;

@RunWith(RobolectricTestRunner.class)
public class LanternDeviceTest {

    /**
     * A class rule, so one server starts before the first test and stops after the last, and every
     * test signs in against the same users file.
     */
    @ClassRule
    public static final AppDriver.Server server = new AppDriver.Server();

    /**
     * Runs even when a test fails, so a failing test does not leave screens connected for the next
     * one.
     */
    @After
    public void closeScreens() {
        LanternDriver.closeAll();
        // Only writesPresetAndCustomFlashCharacters sets this property. Clearing it returns the
        // other tests to Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Every lantern gets the same address and the name "Lantern A". The product code chooses the
     * layout: code 1 is the regular lantern, while code 32 drops the flash code and adds impact
     * detection. The flag turns telemetry on.
     */
    private static SimulatedLantern lantern(int productCode, boolean telematics) {
        return new SimulatedLantern("00:11:22:33:44:55", "Lantern A", productCode, telematics);
    }

    /**
     * Signs in as the operator, the user who may edit. The viewer sign-in in
     * closesOnDisconnectIdleTimeAndLostLink is the read-only case.
     */
    private static DeviceActivity connect(SimulatedLantern lantern) {
        return LanternDriver.connect(server.getBaseUrl(), "operator", "secret", lantern);
    }

    @Test
    public void connectsAndReadsItsPages() {
        SimulatedLantern lantern = lantern(1, false);
        DeviceActivity activity = LanternDriver.select(LanternDriver.listWith(server.getBaseUrl(), "operator", "secret", lantern));
        // Taken before any idling, while the connection is still in progress, so the newest shown
        // dialog is the connecting progress dialog.
        Dialog connecting = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        assertTrue(connecting instanceof LoadingDialog);
        assertEquals(activity.getString(R.string.progress_connecting), text(connecting.getWindow().getDecorView(), R.id.progress_label));
        AppDriver.idleUntil(() -> activity.getDevice().getParameters().isReady());
        // Once the parameters are ready, the progress dialog must already be dismissed.
        assertFalse(connecting.isShowing());
        assertEquals("Lantern A", activity.getActionBar().getTitle());

        ParameterListAdapter status = page(activity, 1);
        assertEquals("6.4 V", value(status, "batteryVoltage"));
        assertEquals("Yes", value(status, "alcActive"));
        ParameterListAdapter config = page(activity, 2);
        assertEquals("Flash 2 s", value(config, "flashCode"));
        assertEquals("25 cd", value(config, "effectiveIntensity"));
        // Rows that share a header id belong to one collapsible group: mode and effectiveIntensity
        // share a group, and syncType heads another.
        assertEquals(config.getHeaderId(position(config, "mode")), config.getHeaderId(position(config, "effectiveIntensity")));
        assertNotEquals(config.getHeaderId(position(config, "mode")), config.getHeaderId(position(config, "syncType")));
        // A position of -1 means the adapter does not hold the row at all, because the transition
        // levels stay out of the list until their group is opened.
        assertEquals(-1, position(config, "duskTransitionLevel"));
        tapHeader(config, "mode");
        assertEquals("100 lx", value(config, "duskTransitionLevel"));
        assertEquals("200 lx", value(config, "dawnTransitionLevel"));
        // Page 4 is the about page. Page 3 holds command buttons and no parameter list, as
        // commandsReachTheLantern shows.
        ParameterListAdapter about = page(activity, 4);
        assertEquals("FW 2.3.1", value(about, "firmwareRevision"));
        assertEquals("M660 4V 38L", value(about, "productTable"));

        // The signal icon is the first child of the signal container in the action bar's custom
        // view.
        ImageView signal = (ImageView) ((ViewGroup) activity.getActionBar().getCustomView()
                .findViewById(R.id.signal_strength_image)).getChildAt(0);
        lantern.setRssi(-85);
        // At an RSSI of -85 the icon must switch to the weakest-signal drawable; the wait covers
        // the time the change takes to arrive.
        AppDriver.idleUntil(() -> shadowOf(signal.getDrawable()).getCreatedFromResId() == R.drawable.ble_signal_weekest_white);
        // the stack reporting the link connected once more leaves the screen as it is
        lantern.reportConnectedAgain();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editsModeIntensityAndTransitionLevels() {
        SimulatedLantern lantern = lantern(1, false);
        DeviceActivity activity = connect(lantern);
        ParameterListAdapter config = page(activity, 2);

        DialogFragment editor = tap(activity, config, "mode");
        ((RadioGroup) editor.getDialog().findViewById(R.id.enumgroup)).findViewById(2).performClick();
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> lantern.mode == 2 && value(config, "mode").equals("Continuous"));
        // the changed row blinks (the blink animator gives it a background colour), the others don't
        ParameterListFragment fragment = (ParameterListFragment) LanternDriver.pageFragment(activity, 2);
        DeviceParameters parameters = activity.getDevice().getParameters();
        assertTrue(fragment.findParameterView(parameters.findParameterByName("mode"))
                .findViewById(R.id.group_item_background).getBackground() instanceof ColorDrawable);
        assertNull(fragment.findParameterView(parameters.findParameterByName("alcEnabled"))
                .findViewById(R.id.group_item_background).getBackground());

        editor = tap(activity, config, "effectiveIntensity");
        // The picker works in whole candela, while the lantern stores ten times that: 40 cd is
        // written as 400, just as 250 reads back as "25 cd".
        pick(editor, R.id.parameter_edit_picker_int, 40);
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> lantern.intensity == 400 && value(config, "effectiveIntensity").equals("40 cd"));

        // Opens the mode group so that the transition-level rows exist in the adapter.
        tapHeader(config, "mode");
        editor = tap(activity, config, "duskTransitionLevel");
        assertEquals("Range: 0 to 150", text(editor.getView(), R.id.parameter_edit_limit));
        // Dusk allows 0 to 150. At 160 the preview names the maximum and Save is disabled, so an
        // out-of-range value cannot be written.
        pick(editor, R.id.parameter_edit_picker_int, 160);
        assertEquals("Out of range: the maximum is 150", text(editor.getView(), R.id.parameter_edit_newvalue));
        assertFalse(editor.getDialog().findViewById(R.id.button_save).isEnabled());
        pick(editor, R.id.parameter_edit_picker_int, 150);
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> lantern.dusk == 150 && value(config, "duskTransitionLevel").equals("150 lx"));

        editor = tap(activity, config, "dawnTransitionLevel");
        // Dawn has a minimum of 200, above dusk's maximum of 150, so 180 is rejected and 260 is
        // accepted.
        pick(editor, R.id.parameter_edit_picker_int, 180);
        assertEquals("Out of range: the minimum is 200", text(editor.getView(), R.id.parameter_edit_newvalue));
        pick(editor, R.id.parameter_edit_picker_int, 260);
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> lantern.dawn == 260 && value(config, "dawnTransitionLevel").equals("260 lx"));
    }

    @Test
    public void editsDatesLocationAndName() {
        SimulatedLantern lantern = lantern(1, false);
        DeviceActivity activity = connect(lantern);
        ParameterListAdapter config = page(activity, 2);

        DialogFragment editor = tap(activity, config, "datedShutdownStart");
        ((DatePicker) editor.getDialog().findViewById(R.id.datePicker)).updateDate(2024, 3, 20);
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> value(config, "datedShutdownStart").equals("Apr 20"));
        assertArrayEquals(new int[] {4, 20, 3, 31}, lantern.shutdown);

        editor = tap(activity, config, "utcDateTime");
        ((DatePicker) editor.getDialog().findViewById(R.id.datePicker)).updateDate(2030, 5, 15);
        // The preview is captured before saving, and the row must later show exactly this string
        // once the lantern has the new clock.
        String clock = text(editor.getView(), R.id.parameter_edit_newvalue).trim();
        assertTrue(clock.startsWith("2030.06.15 "));
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> lantern.clock > 700_000_000 && value(config, "utcDateTime").equals(clock));

        // The location rows sit in the syncType group, which has to be open before they can be
        // tapped.
        tapHeader(config, "syncType");
        editor = tap(activity, config, "staticLocationLatitude");
        ((EditText) editor.getDialog().findViewById(R.id.input_text)).setText("50.5");
        click(editor, R.id.button_save);
        // The latitude is stored as degrees times 10^7, so 50.5 becomes 505,000,000 and is shown
        // with seven decimals as "50.5000000".
        AppDriver.idleUntil(() -> lantern.staticLat == 505_000_000 && value(config, "staticLocationLatitude").equals("50.5000000"));
        // Writing the latitude must leave the longitude at this value.
        assertEquals(-32_500_000, lantern.staticLon);

        editor = tap(activity, config, "deviceName");
        ((EditText) editor.getDialog().findViewById(R.id.input_text)).setText("Harbour 7");
        click(editor, R.id.button_save);
        // Renaming also retitles the action bar, so the title is checked together with the
        // lantern's field.
        AppDriver.idleUntil(() -> lantern.name.equals("Harbour 7") && "Harbour 7".equals(activity.getActionBar().getTitle()));
        editor = tap(activity, config, "deviceName");
        assertEquals(View.VISIBLE, editor.getDialog().findViewById(R.id.button_clear).getVisibility());
        // Clear is offered once a custom name is set. It returns both the lantern and the title to
        // the name the lantern was created with.
        click(editor, R.id.button_clear);
        AppDriver.idleUntil(() -> lantern.name.equals("Lantern A") && "Lantern A".equals(activity.getActionBar().getTitle()));
        assertEquals("Lantern A", value(config, "deviceName"));
    }

    @Test
    public void pinCodeGuardsTheEditorsAndIsEdited() {
        SimulatedLantern lantern = lantern(1, false);
        // With the PIN turned on, tapping a row opens the PIN dialog first instead of the editor.
        lantern.pincodeEnabled = true;
        DeviceActivity activity = connect(lantern);
        ParameterListAdapter config = page(activity, 2);

        DialogFragment pin = tap(activity, config, "mode");
        View error = pin.getView().findViewById(R.id.pincode_error);
        enter(pin, 1, 1, 1, 1);
        // A wrong code shows the error at once. After 2 s of looper time it is hidden again, ready
        // for another try.
        assertEquals(View.VISIBLE, error.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, error.getVisibility());
        // The right code closes the PIN dialog and opens the editor for the row that was tapped.
        enter(pin, 1, 2, 3, 4);
        DialogFragment editor = LanternDriver.dialog(activity, "ParameterEditorDialog");
        assertFalse(pin.isAdded());
        click(editor, R.id.button_cancel);
        // After one correct entry the same screen opens editors directly, without asking again.
        assertTrue(tap(activity, config, "alcEnabled") instanceof ParameterEditorDialog);
        click(LanternDriver.dialog(activity, "ParameterEditorDialog"), R.id.button_cancel);

        // The PIN rows are in the deviceName group, which is opened first.
        tapHeader(config, "deviceName");
        enter(tap(activity, config, "pincode"), 1, 2, 3, 4);
        editor = LanternDriver.dialog(activity, "ParameterEditorDialog");
        pick(editor, R.id.parameter_edit_picker_pincode_0, 4);
        // Only the first and last digit pickers change, so 1234 becomes 4239.
        pick(editor, R.id.parameter_edit_picker_pincode_3, 9);
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> lantern.pincode == 4239);

        // a rotation with the PIN dialog open: the screen connects afresh and asks again when tapped
        tap(activity, config, "pincodeEnabled");
        // The recreated screen is a new activity that connects again, so the test waits for its
        // parameters before it touches anything.
        DeviceActivity turned = LanternDriver.recreate(activity);
        AppDriver.idleUntil(() -> turned.getDevice().getParameters().isReady());
        // The PIN dialog that was open before recreation is not restored.
        assertNull(LanternDriver.dialog(turned, "PincodeFragmentTag"));
        ParameterListAdapter turnedConfig = page(turned, 2);
        tapHeader(turnedConfig, "deviceName");
        // The new screen asks for the PIN again, and the code changed above, 4239, is the one it
        // accepts.
        enter(tap(turned, turnedConfig, "pincodeEnabled"), 4, 2, 3, 9);
        editor = LanternDriver.dialog(turned, "ParameterEditorDialog");
        ((RadioGroup) editor.getDialog().findViewById(R.id.enumgroup)).findViewById(0).performClick();
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> !lantern.pincodeEnabled && value(turnedConfig, "pincodeEnabled").equals("No"));
    }

    /**
     * Each digit indexes the button array, so digits must be 0 to 9. The looper runs once after
     * the last press, which lets the dialog check the whole code.
     */
    private static void enter(DialogFragment pin, int... digits) {
        int[] buttons = {R.id.pincode_button_0, R.id.pincode_button_1, R.id.pincode_button_2, R.id.pincode_button_3,
                R.id.pincode_button_4, R.id.pincode_button_5, R.id.pincode_button_6, R.id.pincode_button_7,
                R.id.pincode_button_8, R.id.pincode_button_9};
        for (int digit : digits) {
            pin.getView().findViewById(buttons[digit]).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void writesPresetAndCustomFlashCharacters() {
        // spinners report a selection on layout, as on a phone, not on every setSelection call
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        SimulatedLantern lantern = lantern(1, false);
        DeviceActivity activity = connect(lantern);
        ParameterListAdapter config = page(activity, 2);

        DialogFragment editor = tap(activity, config, "flashCode");
        // Spinner position 4 previews "1+1" and writes flash code 5, which the lantern reads back
        // as "Isophase 2 s".
        select(editor, 4);
        assertEquals("1+1", text(editor.getView(), R.id.parameter_edit_newvalue));
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> lantern.flashCode == 5 && value(config, "flashCode").equals("Isophase 2 s"));

        editor = tap(activity, config, "flashCode");
        Spinner spinner = editor.getDialog().findViewById(R.id.flash_spinner);
        // The last spinner entry is the custom pattern, which makes the edit button open the
        // on/off pairs editor.
        select(editor, spinner.getCount() - 1);
        click(editor, R.id.button_edit_flash);
        DialogFragment rows = LanternDriver.dialog(activity, "FlashSignalEditorDialogFragmentTag");
        LinearLayout pairs = rows.getDialog().findViewById(R.id.flash_pair_container);
        ((EditText) pairs.getChildAt(0).findViewById(R.id.flash_on_value_edit)).setText("0.25");
        ((EditText) pairs.getChildAt(0).findViewById(R.id.flash_off_value_edit)).setText("0.5");
        click(rows, R.id.button_add_pair);
        ((EditText) pairs.getChildAt(1).findViewById(R.id.flash_on_value_edit)).setText("0.25");
        ((EditText) pairs.getChildAt(1).findViewById(R.id.flash_off_value_edit)).setText("2");
        click(rows, R.id.button_save);
        click(editor, R.id.button_save);
        // read back from the lantern's custom pattern, whose seconds print as floats
        AppDriver.idleUntil(() -> lantern.flashCode == 999 && value(config, "flashCode").equals("0.25+0.5+0.25+2.0"));
        // The seconds are written as milliseconds, 0.25 s becoming 250, and the slot after the
        // last pair holds 0.
        assertArrayEquals(new int[] {250, 500, 250, 2000, 0}, Arrays.copyOf(lantern.pattern, 5));
    }

    /**
     * With the real spinner selection on, the selection is only reported after a layout pass, so
     * the looper runs for 100 ms before the preview is read.
     */
    private static void select(DialogFragment editor, int position) {
        ((Spinner) editor.getDialog().findViewById(R.id.flash_spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void commandsReachTheLantern() {
        // Telematics is on, which adds the telemetry row this test checks at the end.
        SimulatedLantern lantern = lantern(1, true);
        DeviceActivity activity = connect(lantern);
        ViewGroup buttons = LanternDriver.pageFragment(activity, 3).getView().findViewById(R.id.button_container);
        // The test-lantern button is the first child of the page-3 button container.
        Button test = (Button) buttons.getChildAt(0);
        assertEquals(activity.getString(R.string.button_test_lantern), test.getText().toString());
        test.performClick();
        ParameterListAdapter status = page(activity, 1);
        AppDriver.idleUntil(() -> lantern.testMode && value(status, "testModeActive").equals("Yes"));

        ParameterListAdapter config = page(activity, 2);
        // The row's own button sends the command that copies the lantern's GPS position into the
        // geofence center. The status page then shows the latitude with two decimals.
        LanternDriver.row(config, "acquireGeofenceCenter").findViewById(R.id.group_item_button).performClick();
        AppDriver.idleUntil(() -> lantern.geofenceLat == lantern.gpsLat && value(status, "geofenceCenterLat").equals("49.26"));
        assertEquals("Enabled", value(config, "telemetryEnabled"));
    }

    @Test
    public void legacyLanternDefersItsSettingsUntilTheFirmwareIsKnown() {
        // Product code 32 has no flashCode row in the settings and does have impact detection.
        SimulatedLantern lantern = lantern(32, false);
        DeviceActivity activity = connect(lantern);
        ParameterListAdapter config = page(activity, 2);
        assertEquals(-1, position(config, "flashCode"));
        assertEquals("Yes", value(config, "impactDetectionEnabled"));
        // Opens the impact group so that the recorded-maximum row exists.
        tapHeader(config, "impactDetectionEnabled");
        assertEquals("420", value(config, "impactMaxImpactRecorded"));

        LanternDriver.row(config, "impactResetStats").findViewById(R.id.group_item_button).performClick();
        AppDriver.idleUntil(() -> lantern.impactMax == 0 && value(config, "impactMaxImpactRecorded").equals("0"));
        // The first screen is closed before reconnecting, so only one screen holds the lantern.
        LanternDriver.closeAll();

        // before firmware 1.4 the settings keep the flasher layout
        lantern.firmware = "FW 1.3.9";
        // connect signs in again from a fresh process, so the changed firmware is read as a new
        // connection would read it.
        ParameterListAdapter older = page(connect(lantern), 2);
        assertEquals("Flash 2 s", value(older, "flashCode"));
        assertEquals(-1, position(older, "impactDetectionEnabled"));
    }

    @Test
    public void refusedWriteShowsTheErrorWithTheOperation() {
        SimulatedLantern lantern = lantern(1, false);
        DeviceActivity activity = connect(lantern);
        ParameterListAdapter config = page(activity, 2);
        // The limit is set after connecting, so reading still works and only the write of 45 cd,
        // stored as 450, exceeds it.
        lantern.intensityMax = 300;

        DialogFragment editor = tap(activity, config, "effectiveIntensity");
        pick(editor, R.id.parameter_edit_picker_int, 45);
        click(editor, R.id.button_save);
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message pairs the parameter's label with the refusal.
        assertEquals("Effective intensity: invalid parameter.", shadowOf(error).getMessage());
        assertEquals(250, lantern.intensity);
        // The refused value is never shown: both the lantern and the row keep 25 cd.
        assertEquals("25 cd", value(config, "effectiveIntensity"));
    }

    @Test
    public void closesOnDisconnectIdleTimeAndLostLink() {
        SimulatedLantern lantern = lantern(1, false);
        DeviceActivity activity = connect(lantern);
        // Disconnecting from the menu finishes the screen and shows the toast at once.
        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        assertTrue(activity.isFinishing());
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        LanternDriver.closeAll();
        // The link is only checked after the screen is destroyed.
        assertFalse(lantern.isConnected());

        activity = connect(lantern);
        // Resetting the toasts makes sure the next assertion sees the toast from the idle timeout,
        // not the earlier one.
        ShadowToast.reset();
        // With no interaction, the screen must survive 179 s and be closed by 181 s, which pins
        // the idle timeout between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        LanternDriver.closeAll();

        // a viewer's lists take no edits
        MainActivity main = LanternDriver.listWith(server.getBaseUrl(), "viewer", "lookonly", lantern);
        DeviceActivity viewed = LanternDriver.select(main);
        AppDriver.idleUntil(() -> viewed.getDevice().getParameters().isReady());
        ParameterListAdapter config = page(viewed, 2);
        // For a viewer the edit icon is invisible and a tap opens neither the editor nor the PIN
        // dialog, so tap returns null.
        assertEquals(View.INVISIBLE, LanternDriver.row(config, "mode").findViewById(R.id.group_item_edit_button).getVisibility());
        assertNull(tap(viewed, config, "mode"));
        ShadowToast.reset();
        // When the link drops, the screen finishes with the same toast and the device list is
        // still showing underneath.
        lantern.dropLink();
        AppDriver.idleUntil(viewed::isFinishing);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeviceListFragment);
    }
}
