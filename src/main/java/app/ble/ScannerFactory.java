/*
 * Picks the scan implementation by SDK level: LegacyScanner before API 21, where
 * BluetoothLeScanner is unavailable, and ModernScanner from 21 on.
 */
package app.ble;

import android.content.Context;
import android.os.Build;

public class ScannerFactory {

    public static Scanner create(Context context, ScanListener listener) {
        if (Build.VERSION.SDK_INT < 21) {
            return new LegacyScanner(context, listener);
        }
        return new ModernScanner(context, listener);
    }
}
