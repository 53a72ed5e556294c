/*
 * Runs Bluetooth LE discovery through the adapter's startLeScan and stopLeScan, the path used
 * before API 21. Each advertisement goes to BleUtils.parseDeviceType and reaches the listener only
 * when it yields a device type.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import ble.selvito.BleUtils;
import app.ble.device.BleDevice;

public class LegacyScanner extends BaseScanner {

    /**
     * One callback instance is kept because stopLeScan must receive the same object that
     * startLeScan registered.
     */
    private final BluetoothAdapter.LeScanCallback callback;

    public LegacyScanner(Context context, ScanListener listener) {
        super(context, listener);
        this.callback = (device, rssi, scanRecord) -> {
            BleDevice.DeviceType deviceType = BleUtils.parseDeviceType(scanRecord);
            if (deviceType != null) {
                listener.onDeviceFound(device.getAddress(), device.getName(), rssi, deviceType, scanRecord);
            }

        };
    }

    @Override
    public void startScan() {
        adapter.startLeScan(callback);
    }

    @Override
    public void stopScan() {
        adapter.stopLeScan(callback);
    }
}
