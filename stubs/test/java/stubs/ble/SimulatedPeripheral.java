/*
 * Stand-in for a Bluetooth LE peripheral (the lanterns can't be had here), carried by
 * Robolectric's Bluetooth shadows. While in range it advertises to the app's active scans; on
 * connect it offers its GATT services, answers reads from its own state and handles writes.
 * Replies and notifications arrive as separate events posted to the main looper, as radio packets
 * do, never inside the app's write call. Subclasses are the device kinds.
 */
package stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public abstract class SimulatedPeripheral {
    /** Time between two advertisements, on the main looper's clock. */
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Runnable advertiser = this::advertise;
    private final ArrayDeque<Runnable> outbox = new ArrayDeque<>();
    private boolean inRange;
    /**
     * Every advertisement and every RSSI read reports this same value until setRssi changes it,
     * whereas the RSSI a real radio measures varies from packet to packet.
     */
    private int rssi = -60;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    protected SimulatedPeripheral(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** The advertising data: the records a scan reads. */
    protected abstract byte[] advertisement();

    /** The GATT services, built anew for each connection. */
    protected abstract List<BluetoothGattService> services();

    /** The current value of a readable characteristic, encoded from the device's state. */
    protected abstract byte[] read(UUID characteristic);

    /** Handles a value the app wrote; answers with {@link #notify(UUID, byte[])}. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * Going out of range here only stops advertising: an open link stays up until dropLink is
     * called, whereas a real device that leaves radio range loses its connection.
     */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        radio.removeCallbacks(advertiser);
        if (inRange) {
            radio.post(advertiser);
        }
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    public boolean isConnected() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    /** The stack reports the open link as connected once more. */
    public void reportConnectedAgain() {
        BluetoothGatt link = gatt;
        radio.post(() -> shadowOf(link).notifyConnection(getAddress()));
    }

    /** The link is lost, as when the device goes out of range. */
    public void dropLink() {
        if (isConnected()) {
            BluetoothGatt lost = gatt;
            gatt = null;
            radio.post(() -> shadowOf(lost).notifyDisconnection(getAddress()));
        }
    }

    /**
     * Sends a notification (or indication) of the characteristic, as its own radio event: one goes
     * out per event, the next is posted after it, so what the app posts meanwhile runs between them.
     */
    protected void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(characteristic);
        BluetoothGatt link = gatt;
        // No length limit is applied to the value here, whereas a real link carries at most
        // ATT_MTU minus 3 bytes in one notification, which is 20 bytes with the default MTU of 23.
        outbox.add(() -> {
            if (link == gatt && isConnected()) {
                c.setValue(value);
                app.onCharacteristicChanged(link, c, value);
            }
        });
        if (outbox.size() == 1) {
            radio.post(this::transmit);
        }
    }

    private void transmit() {
        outbox.poll().run();
        if (!outbox.isEmpty()) {
            radio.post(this::transmit);
        }
    }

    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    protected static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            s.addCharacteristic(c);
        }
        return s;
    }

    private void advertise() {
        if (!inRange) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        radio.postDelayed(advertiser, ADVERTISING_INTERVAL_MS);
    }

    // Runs inside the app's connectGatt, once the app's callback is set.
    private void connect(BluetoothGatt gatt) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        characteristics.clear();
        for (BluetoothGattService s : services()) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                characteristics.put(c.getUuid(), c);
                c.setValue(read(c.getUuid()));
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    shadowOf(gatt).allowCharacteristicNotification(c);
                }
            }
            shadowOf(gatt).addDiscoverableService(s);
        }
        shadowOf(gatt).setRssi(rssi);
        shadowOf(gatt).setGattCallback(new Link());
        if (inRange) {
            radio.post(() -> shadowOf(gatt).notifyConnection(getAddress()));
        }
    }

    /** Hands the shadow's callbacks on to the app's, answering writes after the acknowledgement. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            c.setValue(read(c.getUuid()));
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            onWrite(c.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
