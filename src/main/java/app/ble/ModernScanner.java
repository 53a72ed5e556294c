/*
 * Runs Bluetooth LE discovery through BluetoothLeScanner on API 21 and newer, in low-latency mode
 * with no filters. The callback forwards only results whose advertisement bytes
 * BleUtils.parseDeviceType recognises, together with the raw record, and passes scan failures on
 * by error code. On Android 12 and newer, starting and stopping need BLUETOOTH_SCAN, and reporting
 * devices needs BLUETOOTH_CONNECT. Without these permissions the calls are skipped silently.
 */
package app.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import ble.selvito.BleUtils;
import app.ble.device.BleDevice;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class ModernScanner extends BaseScanner {

    private final ScanCallback callback;
    /**
     * Stays null until startScan obtains it from the adapter. stopScan does nothing while it is
     * null.
     */
    private BluetoothLeScanner scanner = null;

    public ModernScanner(Context context, ScanListener listener) {
        super(context, listener);
        this.callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A result without a scan record has no advertisement to read.
                if (result.getScanRecord() == null) {
                    return;
                }
                final BleDevice.DeviceType deviceType = BleUtils.parseDeviceType(result.getScanRecord().getBytes());

                if (deviceType != null) {
                    BluetoothDevice device = result.getDevice();
                    // From Android 12 on, reporting needs BLUETOOTH_CONNECT, so without it
                    // matching devices are dropped rather than reported.
                    if (isBelowAndroid12() || ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        listener.onDeviceFound(device.getAddress(), device.getName(), result.getRssi(), deviceType, result.getScanRecord().getBytes());
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
            }

            @Override
            public void onScanFailed(int errorCode) {
                listener.onScanFailed(errorCode);
            }
        };
    }

    @Override
    public void startScan() {
        // Retried on every start, so a scanner unavailable on an earlier call can still be
        // obtained later.
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // An empty filter list delivers every advertisement, leaving all filtering to the
        // callback.
        List<ScanFilter> filters = new ArrayList<>();

        // Scan is only allowed if BT is enabled
        if (scanner != null && adapter.isEnabled()) {
            // Scan is allowed on Android versions below 12
            // or on Android version >= 12 only if BLUETOOTH_SCAN permission are granted
            if (isBelowAndroid12() || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                scanner.startScan(filters, settings, callback);
            }
        }
    }

    @Override
    public void stopScan() {
        // Only if BT is enabled
        if (scanner != null && adapter.isEnabled()) {
            // StopScan is allowed on Android versions below 12
            // or on Android version >= 12 only if BLUETOOTH_SCAN permission are granted
            if (isBelowAndroid12() || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                scanner.stopScan(callback);
            }
        }

    }

    /**
     * True for SDK levels below 31 (Android 12), where the runtime BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT permissions do not exist.
     */
    protected boolean isBelowAndroid12() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }
}
