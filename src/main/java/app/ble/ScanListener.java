/*
 * Receives scanner output: each recognised device with its address, name, signal strength, parsed
 * type and raw advertisement, plus scan failure codes.
 */
package app.ble;

import app.ble.device.BleDevice;

public interface ScanListener {
    void onDeviceFound(String address, String name, int rssi, BleDevice.DeviceType deviceType, byte[] scanRecord);

    void onScanFailed(int errorCode);
}
