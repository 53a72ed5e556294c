/*
 * Shared base for the scanners, holding the context and the device's default Bluetooth adapter.
 * The listener is not stored here; subclasses capture it in their own callbacks.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

abstract class BaseScanner implements Scanner {

    protected Context context;
    protected BluetoothAdapter adapter;

    protected BaseScanner(Context context, ScanListener listener) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context;
    }
}
