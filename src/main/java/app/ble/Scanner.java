/*
 * Common start and stop contract returned by ScannerFactory, hiding which Bluetooth LE scan API is
 * in use.
 */
package app.ble;

public interface Scanner {

    void startScan();

    void stopScan();
}
