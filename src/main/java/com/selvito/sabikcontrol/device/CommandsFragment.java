/*
 * Shows the command page for a device: one button per parameter of this fragment's page, each of
 * which sends a command string when tapped. Buttons are built from the inherited device and
 * devicePage, either in onCreateView or, if the page is still being read, after onPageRead or
 * onReady, while a reading overlay covers the view. Device callbacks switch to the UI thread
 * before they touch views. A GET LOG message opens or updates a log dialog, and a disconnect while
 * that dialog is open shows a toast and ends its loading state.
 */
package com.selvito.sabikcontrol.device;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.Toast;

import app.ble.device.BleDevice;
import ble.selvito.DeviceError;
import ble.selvito.DeviceListener;
import ble.selvito.DeviceState;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.status.ResultCode;

import java.util.List;

public class CommandsFragment extends DeviceFragment implements DeviceListener {

    // ########################################################################################
    // PRIVATE MEMBERS
    // ########################################################################################

    private DeviceLogDialog readDialog = null;
    /**
     * Holds the command buttons and the Space gaps between them; it is null before onCreateView
     * runs.
     */
    private ViewGroup buttonContainer;
    /**
     * Overlay shown while the page's parameters are still being read.
     */
    private View readingDialog;

    // ########################################################################################
    // FRAGMENT LIFECYCLE
    // ########################################################################################

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    /**
     * Inflating with a null root ignores the layout root's own layout params; the returned view is
     * attached by the fragment manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_commands, null);

        buttonContainer = view.findViewById(R.id.button_container);
        readingDialog = view.findViewById(R.id.reading_dialog);

        // While the device is still reading and this page's data is not there, only the reading
        // overlay is shown. Buttons are added later from onPageRead or onReady.
        if (device.getState() == DeviceState.DEVICE_STATE_READING
                && !device.isPageAvailable(devicePage)) {
            setReadingVisible(true);
        } else {
            addCommandButtons();
        }

        return view;
    }

    // ########################################################################################
    // PRIVATE METHODS
    // ########################################################################################

    private void addCommandButtons() {
        // Adds a button only for those parameters of the page that have none yet, so it can run
        // again after every read without duplicating buttons. Each new button is followed by a
        // Space as tall as the list margin.
        List<DeviceParameter> commandParameters = device.getParameters()
                .getParametersForPage(devicePage);

        if (buttonContainer != null)
        {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // getDimension returns pixels as a float and the cast truncates, so 12.75 px becomes a
            // 12 px gap.
            int gapSize = (int) (getActivity().getResources().getDimension(R.dimen.selvito_list_vertical_margin));
            ViewGroup.LayoutParams gapParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gapSize);

            for (DeviceParameter parameter : commandParameters)
            {
                // Check if button already added
                boolean alreadyAdded = false;
                // Existing buttons are matched by the parameter name kept in their tag (a lantern's
                // label is a string resource, not the name).
                for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                    if (buttonContainer.getChildAt(i) instanceof Button) {
                        if (parameter.getName().equals(buttonContainer.getChildAt(i).getTag())) {
                            alreadyAdded = true;
                        }
                    }
                }

                if (!alreadyAdded) {
                    Button button = (Button)getActivity()
                            .getLayoutInflater()
                            .inflate(R.layout.button_selvito, null);

                    String text, value;

                    // For SELVITO devices, the name is the label and the value is the command. For
                    // other types, the name is looked up as a string resource name for the label
                    // and is itself sent as the command.
                    if (device.deviceType == BleDevice.DeviceType.DEVICE_TYPE_SELVITO) {
                        text = parameter.getName();
                        value = parameter.getValue();
                    } else {
                        // The parameter name must be a string resource name in the app package:
                        // getIdentifier returns 0 when there is none, and getString(0) then throws
                        // Resources.NotFoundException.
                        int id = getResources().getIdentifier(parameter.getName(), "string", getActivity().getApplicationContext().getPackageName());
                        text = getString(id);
                        value = parameter.getName();
                    }

                    button.setText(text);
                    button.setTag(parameter.getName());

                    buttonContainer.addView(button, params);
                    // value is captured per button, so each click sends the command chosen for
                    // that button's own parameter.
                    button.setOnClickListener(view -> onCommandClicked(value, view));

                    Space space = new Space(getActivity());
                    buttonContainer.addView(space, gapParams);
                }
            }
        }
    }

    /**
     * Null or empty commands, such as a SELVITO parameter with an empty value, are dropped without
     * sending anything.
     */
    private void sendCommand(String command) {
        if (device != null
                && command != null && command.length() > 0) {
            device.sendCommand(command);
        }
    }

    /**
     * Posts to the UI thread; runOnUiThread runs the change at once when the caller is already on
     * it, as refreshButtons is.
     */
    private void setReadingVisible(boolean visible) {
        getActivity().runOnUiThread(() -> applyReadingVisibility(visible));
    }

    private void onDeviceDisconnected() {
        getActivity().runOnUiThread(() -> showDisconnectedMessage());
    }

    /**
     * Acts only while a log dialog is open; marking it loaded ends its loading state.
     */
    private void showDisconnectedMessage() {
        if (readDialog != null) {
            // Show disconnected message and stop loading
            Toast.makeText(getActivity(), getActivity().getString(R.string.device_disconnected_while_reading), Toast.LENGTH_LONG).show();
            readDialog.setLoaded(true);
        }
    }

    private void onCommandClicked(String command, View view) {
        sendCommand(command);
    }

    /**
     * Passed to DeviceLogDialog as its close callback; clearing the field lets the next GET LOG
     * message open a fresh dialog.
     */
    private void releaseReadDialog() {
        readDialog.closeDialog();
        readDialog = null;
    }

    private void showReadDialog(boolean loaded) {
        // The first event opens the dialog whatever loaded is. Later events only update its loaded
        // state.
        if (readDialog == null) {
            readDialog = DeviceLogDialog.showDeviceLog(getActivity(), device, () -> releaseReadDialog());
        } else {
            readDialog.setLoaded(loaded);
        }
    }

    /**
     * Runs after this page has been read: adds any missing buttons, then hides the overlay.
     */
    private void refreshButtons() {
        addCommandButtons();
        setReadingVisible(false);
    }

    /**
     * Runs when the device reports ready and takes the same steps as refreshButtons.
     */
    private void reloadButtons() {
        addCommandButtons();
        setReadingVisible(false);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    private void applyReadingVisibility(boolean visible) {
        readingDialog.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ########################################################################################
    // IMPLEMENTATION OF DeviceListener
    // ########################################################################################

    @Override
    public void onMessage(String command, boolean finished) {
        // Only the GET LOG message is handled. All other messages are ignored.
        if (command.equals("GET LOG")) {
            // finished is passed on as the dialog's loaded state.
            getActivity().runOnUiThread(() -> showReadDialog(finished));
        }
    }

    @Override
    public void onReady() {
        getActivity().runOnUiThread(() -> reloadButtons());
    }

    @Override
    public void onStateChanged(DeviceState state) {
        // Only disconnection is handled; every other state is ignored here.
        switch (state) {
            case DEVICE_STATE_DISCONNECTED:
                onDeviceDisconnected();
                break;
        }
    }

    @Override
    public void onPageRead(DeviceParameterPage page) {
        // Reads of other pages are ignored; comparing enum constants by identity is enough.
        if (page == devicePage) {
            getActivity().runOnUiThread(() -> refreshButtons());
        }
    }

    // DeviceListener implementations we don't need
    @Override
    public void onRssi(int rssi) {}

    @Override
    public void onError(DeviceError error) {}

    @Override
    public void onControlPointError(String uuid, String operationLabel, int opCode, ResultCode resultCode) {}

    @Override
    public void onParameterValue(DeviceParameter parameter) {}
}
