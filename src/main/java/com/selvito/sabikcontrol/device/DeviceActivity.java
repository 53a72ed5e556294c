/*
 * Hosts the pages for one BLE device and owns its connection. onCreate reads the address, name,
 * type and product code from the starting intent, builds the pager and the action-bar signal view,
 * then creates a TextProtocolDevice or LanternDevice and connects behind a loading dialog. The
 * first CONNECTED state starts reading, onReady dismisses the dialog, and a DISCONNECTED state
 * shows a toast and finishes the activity. An idle timer, restarted on resume, on user input and
 * when the status tab becomes visible, marks the device disconnected after three minutes.
 * Callbacks that touch views are posted to the UI thread.
 */
package com.selvito.sabikcontrol.device;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.ble.device.BleDevice;
import app.ble.device.LanternDevice;
import app.ble.device.TextProtocolDevice;
import app.device.LoadingDialog;
import ble.selvito.DeviceError;
import ble.selvito.DeviceListener;
import ble.selvito.DeviceState;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.status.ResultCode;
import com.selvito.sabikcontrol.main.BaseActivity;
import com.selvito.sabikcontrol.view.BleSignalView;

public class DeviceActivity extends BaseActivity implements
        DeviceListener,
        DeviceProvider,
        ParameterListFragment.ParameterListFragmentListener {
    /**
     * Log tag: the fully qualified class name.
     */
    private static final String TAG = DeviceActivity.class.getName();

    // ########################################################################################
    // PRIVATE MEMBERS
    // ########################################################################################

    private BleDevice device;
    /**
     * Set only when the action bar exists; updateSignal writes to it on every RSSI report.
     */
    private BleSignalView signalView;
    private LoadingDialog progressDialog;
    /**
     * Makes reading start only once: it is set on the first CONNECTED state and never cleared.
     */
    private boolean connected = false;

    /**
     * Used only to schedule disconnectTimeout, so handleMessage does nothing. Built without a
     * looper argument, it runs posted work on the thread that created the activity.
     */
    private final Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Runs when the idle timer expires and forces the device into the disconnected state.
     */
    private final Runnable disconnectTimeout = new Runnable() {
        public void run() {
            device.updateState(DeviceState.DEVICE_STATE_DISCONNECTED);
        }
    };

    // ########################################################################################
    // ACTIVITY LIFECYCLE
    // ########################################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored after a rotation: the pages and dialogs hold the device that
        // this new screen connects to afresh below, and it doesn't exist yet.
        super.onCreate(null);
        setContentView(R.layout.activity_device);
        loggedIn = true;
        Intent intent = getIntent();
        String address = intent.getStringExtra("DeviceAddress");
        String deviceName = intent.getStringExtra("DeviceName");
        BleDevice.DeviceType type = (BleDevice.DeviceType) intent.getSerializableExtra("DeviceType");
        // 255 is used when the starting intent carries no product code.
        int productCode = intent.getIntExtra("DeviceProductName", 255);

        // getFragmentManager is the framework manager, matching the legacy FragmentPagerAdapter.
        DevicePagerAdapter pagerAdapter = new DevicePagerAdapter(this, getFragmentManager());
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            View signalStrengthView = getLayoutInflater().inflate(R.layout.signal_strength_view, null);
            actionBar.setTitle(deviceName);
            actionBar.setCustomView(signalStrengthView);
            actionBar.setDisplayShowCustomEnabled(true);

            signalView = signalStrengthView.findViewById(R.id.signal_strength_image);
            signalView.useWhiteIcons();
        }

        // Connecting last means the pager and signal view already exist when the listener is added
        // and callbacks can arrive.
        connect(address, type, productCode);
    }

    // ########################################################################################
    // ACTIVITY OVERRIDES
    // ########################################################################################

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Passes Screen.Device to updateMenu after the base class has built the menu.
        boolean isCreated = super.onCreateOptionsMenu(menu);
        updateMenu(Screen.Device);
        return isCreated;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen always drops the connection, its idle timeout and its listener.
        timeoutHandler.removeCallbacks(disconnectTimeout);
        // The listener is removed before disconnecting, so this finishing activity does not react
        // to its own disconnect with another toast and finish.
        device.removeListener(this);
        device.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts the three-minute idle countdown.
        resetIdleTimer();
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key event restarts the countdown.
        resetIdleTimer();
    }

    // ########################################################################################
    // PRIVATE METHODS
    // ########################################################################################

    private void updateTitle(DeviceParameter parameter) {
        // Only the device-name parameter changes the title; all other values are ignored here.
        if (parameter.isDeviceName()) {
            ActionBar actionBar = getActionBar();

            if (actionBar != null) {
                actionBar.setTitle(parameter.getValue());
            }
        }
    }

    /**
     * Runs on the UI thread, so dismissProgressAsync's post runs at once.
     */
    private void onDisconnected() {
        Toast.makeText(DeviceActivity.this, getString(R.string.disconnected), Toast.LENGTH_LONG).show();
        dismissProgressAsync();
        finish();
    }

    private void updateSignal(int rssi) {
        signalView.setImageWithSignalStrength(rssi);
    }

    /**
     * The loading dialog is shown on every call, while a new device with this activity as its
     * listener is made only when none exists yet.
     */
    private void connect(String address, BleDevice.DeviceType deviceType, int productCode) {
        progressDialog = LoadingDialog.show(this, R.string.progress_connecting);

        if (device == null) {
            if (deviceType == BleDevice.DeviceType.DEVICE_TYPE_SELVITO) {
                Log.d(TAG, "Connecting to Aldermoor Device...");

                device = new TextProtocolDevice(this, address);
            } else if (deviceType == BleDevice.DeviceType.DEVICE_TYPE_CARMANAH) {
                Log.d(TAG, "Connecting to Brightwater Device...");

                device = new LanternDevice(this, address, productCode);
            }

            device.addListener(this);
        }

        // A false return only shows a toast; the loading dialog stays up.
        if (!device.connect()) {
            Toast.makeText(DeviceActivity.this, R.string.error_connection_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void dismissProgressAsync() {
        runOnUiThread(() -> dismissProgress());
    }

    /**
     * Clearing the field makes later calls from CONNECTED, onReady or disconnect do nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The toast text uses the error's string form.
     */
    private void showError(DeviceError error) {
        Toast.makeText(DeviceActivity.this, "Device Error: " + error, Toast.LENGTH_LONG).show();
    }

    /**
     * Removing first keeps at most one timeout pending; 180000 ms is three minutes.
     */
    public void resetIdleTimer() {
        timeoutHandler.removeCallbacks(disconnectTimeout);
        timeoutHandler.postDelayed(disconnectTimeout, 180000L);
    }

    // ########################################################################################
    // IMPLEMENTATION OF BaseActivity
    // ########################################################################################

    @Override
    public void logout () {
        // RESULT_OK is set before finish so that the activity that started this one receives it.
        super.logout();
        setResult(RESULT_OK);
        finish();
    }

    // ########################################################################################
    // IMPLEMENTATION OF DeviceListener
    // ########################################################################################

    @Override
    public void onRssi(int rssi)
    {
        runOnUiThread(() -> updateSignal(rssi));
    }

    @Override
    public void onStateChanged(DeviceState state)
    {
        switch (state) {
            case DEVICE_STATE_CONNECTED:
                // Later CONNECTED reports neither restart reading nor dismiss the dialog again.
                if (!connected) {
                    connected = true;

                    dismissProgressAsync();
                    device.startReading();
                }
                break;
            // The UI work is posted because this callback may arrive off the UI thread.
            case DEVICE_STATE_DISCONNECTED:
                runOnUiThread(() -> onDisconnected());
                break;
        }
    }

    @Override
    public void onReady() {
        // Dismisses the loading dialog if it is still shown.
        dismissProgressAsync();
    }

    @Override
    public void onError(DeviceError error) {
        runOnUiThread(() -> showError(error));
    }

    @Override
    public void onParameterValue(DeviceParameter parameter)
    {
        runOnUiThread(() -> updateTitle(parameter));
    }

    /**
     * Shows an alert naming the failed operation, with a message chosen by result code.
     */
    @Override
    public void onControlPointError(String uuid, String operationLabel, int opCode, ResultCode result)
    {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);

            builder.setTitle(getString(R.string.error_title));

            int stringResId;

            switch (result) {
                case Failed:
                    stringResId = R.string.op_code_error_failed;
                    break;
                case OpCodeNotSupported:
                    stringResId = R.string.op_code_error_not_supported;
                    break;
                case InvalidParameter:
                    stringResId = R.string.op_code_error_invalid_parameter;
                    break;
                // Success has no case of its own, so it also gets the unknown message.
                default:
                    stringResId = R.string.op_code_error_unknown;
                    break;
            }

            // operationLabel fills the format argument of the chosen message.
            builder.setMessage(getString(stringResId, operationLabel));
            // The empty listener leaves only the dialog's default dismiss on tap.
            builder.setPositiveButton("Ok", (dialog, id) -> {
            });
            builder.show();
        });
    }

    // ########################################################################################
    // IMPLEMENTATION OF ParameterListFragmentListener
    // ########################################################################################

    @Override
    public void onTabVisibilityChanged(DeviceParameterPage page, boolean isVisible)
    {
        // Only the status tab drives continuous reading, and only while connected: showing it
        // starts reading all values and restarts the idle timer, while hiding it stops reading.
        if (page == DeviceParameterPage.DEVICE_PARAMETER_PAGE_STATUS && device != null) {
            if (device.isConnected()) {
                if (isVisible) {
                    device.startReadingAll();
                    resetIdleTimer();
                } else {
                    device.stopReadingAll();
                }
            }
        }
    }

    // ########################################################################################
    // DeviceListener callbacks not needed here
    // ########################################################################################

    @Override
    public void onPageRead(DeviceParameterPage page) {}

    @Override
    public void onMessage(String command, boolean finished) {}

    // ########################################################################################
    // IMPLEMENTATION OF DeviceProvider
    // ########################################################################################

    @Override
    public BleDevice getDevice()
    {
        // Null until onCreate has run connect.
        return device;
    }
}
