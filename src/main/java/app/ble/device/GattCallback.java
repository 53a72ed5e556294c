/*
 * Runs GATT connection-state changes on the main thread. On connect it starts service discovery
 * and the device's queue and RSSI threads. On disconnect it clears the cache, then either retries
 * after a short delay or reports the device as disconnected. The retry count is kept in this
 * callback and reset by any connection.
 */
package app.ble.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;

import ble.selvito.DeviceError;
import ble.selvito.DeviceState;

import java.util.Timer;
import java.util.TimerTask;

public class GattCallback extends BluetoothGattCallback {

    private BleDevice device;

    public GattCallback(BleDevice device){
        this.device = device;
    }
    protected static long reconnectDelayMs = 200;
    protected int reconnectAttempts = 0;
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Posting to the context's main looper makes handleStateChange run on the main thread one
        // event at a time, so reconnectAttempts is only touched there.
        Handler mainHandler = new Handler(device.getContext().getMainLooper());
        mainHandler.post(() -> {handleStateChange(newState, status);});
    }

    private void handleStateChange(int newState, int status){
        switch (newState) {
            case BluetoothGatt.STATE_CONNECTED:
                reconnectAttempts = 0;
                if (device.gatt.discoverServices()) {
                    device.startQueueThread();
                    device.startRssiThread();
                } else {
                    device.notifyError(DeviceError.DEVICE_ERROR_STARTING_DISCOVERY);
                }
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                device.refreshCache();
                device.disconnect();
                // Status 133 allows three retries. The count passes at 0, 1 and 2, ending at 3. A
                // fourth such drop finds 3 < 3 false and falls through to the reset below.
                if (status == 133 && reconnectAttempts++ < 3) {
                    // reconnect
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer's own thread, not the main looper. It writes
                            // the field directly, not through setDeviceState, before calling
                            // connect.
                            device.deviceState = DeviceState.DEVICE_STATE_DISCONNECTED;
                            device.connect();
                            // The one-shot Timer's thread ends with it.
                            timer.cancel();
                        }
                    };
                    // reconnect after reconnectDelayMs
                    timer.schedule(task, reconnectDelayMs);
                } else {
                    reconnectAttempts = 0;
                    device.setDeviceState(DeviceState.DEVICE_STATE_DISCONNECTED);

                }
                break;
        }
    }
}
