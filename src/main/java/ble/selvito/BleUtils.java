package ble.selvito;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import app.ble.device.BleDevice;

import app.device.BleUuids;
import app.device.ByteUtils;

import com.selvito.sabikcontrol.ble.parameters.status.DeviceFlagDecoder;
import com.selvito.sabikcontrol.ble.parameters.status.DeviceFlagDecoder.StatusFlags;
import com.selvito.sabikcontrol.main.DeviceListDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleUtils {

    private static final String TAG = "BleUtils";

    /**
     * Asks the user to turn Bluetooth on when BLE is supported and the adapter is off.
     **/
    public static void enableBluetooth(Activity activity) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter still triggers the request when the BLE feature is reported. The result
        // comes back to the activity with request code 1001.
        if (hasBleFeature(activity) && 
            (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()))
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 
                    1001);
    }

    private static boolean hasBleFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public static int scanModeFromFlags(Set<DeviceFlagDecoder.StatusFlags> flags){
        boolean modeA, modeB, modeC;
        modeA = flags.contains(DeviceFlagDecoder.StatusFlags.SCAN_MODE1);
        modeB = flags.contains(DeviceFlagDecoder.StatusFlags.SCAN_MODE2);
        modeC = flags.contains(DeviceFlagDecoder.StatusFlags.SCAN_MODE3);
        // Flags 1 and 2 form a two-bit value with flag 1 as the low bit, giving 0 to 3. Any
        // combination with flag 3 set returns 4.
        if (!modeA && !modeB && !modeC) return 0;
        if (modeA && !modeB && !modeC) return 1;
        if (!modeA && modeB && !modeC) return 2;
        if (modeA && modeB && !modeC) return 3;
        return 4;
    }
    public static int wirelessModeFromFlags(Set<DeviceFlagDecoder.StatusFlags> flags){
        boolean modeA, modeB, modeC;
        modeA = flags.contains(DeviceFlagDecoder.StatusFlags.HW_WIRELESS1);
        modeB = flags.contains(DeviceFlagDecoder.StatusFlags.HW_WIRELESS2);
        modeC = flags.contains(DeviceFlagDecoder.StatusFlags.HW_WIRELESS3);
        // Same mapping as scanModeFromFlags, applied to the wireless flags.
        if (!modeA && !modeB && !modeC) return 0;
        if (modeA && !modeB && !modeC) return 1;
        if (!modeA && modeB && !modeC) return 2;
        if (modeA && modeB && !modeC) return 3;
        return 4;
    }


    public static DeviceListDevice parseAdvertisement(DeviceListDevice device, byte[] advData) {
        int index = 0;
        // Each record is a length byte, then a type byte, then data, and the length covers type
        // plus data. The loop stops when fewer than 3 bytes remain.
        while(index < advData.length-2)
        {
            int advLength = advData[index++] & 0xFF;
            // A zero length ends the meaningful data, so the rest is ignored.
            if (advLength == 0) {
                return device;
            } 
            // Only records of type 0xff are decoded here.
            if (ByteUtils.readUInt8(Arrays.copyOfRange(advData, index, index + 1)) != 0xff) {
                // Different type of adv data, skip this record
                index = index + advLength;
                // index points at the type byte, so adding advLength lands on the next length
                // byte.
                continue;
            } 
            // the manufacturer record is read up to 13 bytes from the AD type byte
            if (index + 13 > advData.length) {
                return device;
            }
            // skip the AD type byte and the two bytes after it
            index = index + 3;
            int w = ByteUtils.readUInt16LE(Arrays.copyOfRange(advData, index, index + 2));
            DeviceFlagDecoder flagDecoder = new DeviceFlagDecoder();
            Set<StatusFlags> switchFlags = flagDecoder.decodeStatus(w);
            device.setSwitchOn(switchFlags.contains(StatusFlags.HW_SWITCH));
            index = index + 1;
            
            int productCode = ByteUtils.readUInt8(Arrays.copyOfRange(advData, index, index+1));
            device.setProductCode(productCode);
            index = index + 1;
            
            // These three values are passed as raw signed bytes.
            device.setLedColour(advData[index++]);
            device.setBatterySoc(advData[index++]);
            device.setFlashcode(advData[index++]);
            index = index + 1;
            int f = ByteUtils.readUInt16LE(Arrays.copyOfRange(advData, index, index+2));
            index = index + 2;
            device.setEffIntensity(f);
            // flags
            int flagField = ByteUtils.readUInt16LE(Arrays.copyOfRange(advData, index, index+2));
            index = index + 2;
            Set<StatusFlags> flags = flagDecoder.decodeStatus(flagField);
            device.setAlc(flags.contains(StatusFlags.SCAN_ALC_ENAB));
            device.setRfm(flags.contains(StatusFlags.SCAN_RFM_ENABLED));
            device.setMode(scanModeFromFlags(flags));                    
            device.setCharging(flags.contains(StatusFlags.SCAN_CHARGING));            
            // This relies on setProductCode having been called earlier in this record.
            device.setLocal(device.getProductCode() == 0x20);
            // index is 13 bytes past the type byte here; the next length byte is advLength bytes
            // past it. The guard above covers the last byte read at offset 12.
            index = index + advLength - 13;
        }
        // The same instance is returned, updated only by the records that were fully decoded.
        return device;
    }

    /**
     * Returns UUIDs from the 16-bit and 128-bit UUID list records. 16-bit values are expanded into
     * the Bluetooth base UUID, e.g. 0x180D becomes 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private static List<UUID> parseServiceUuids(byte[] advData) {
        List<UUID> uuids = new ArrayList<>();
        int offset = 0;
        while (offset < advData.length - 2) {
            int len = advData[offset++] & 0xFF;
            if (len == 0) break;
            int type = advData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still includes the type byte, so more than 1 means UUID bytes remain.
                    while (len > 1) {
                        if (offset + 2 > advData.length) {
                            return uuids;
                        }
                        int uuid16 = advData[offset++] & 0xFF;
                        // The second byte is the high byte.
                        uuid16 += ((advData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    while (len >= 16) {
                    try {
                        // Wrap the advData bytes in a buffer for easy slicing. The original
                        // byte array is unmodified.
                        ByteBuffer buffer = ByteBuffer.wrap(advData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                        // First 8 bytes, used as the lower half of the UUID
                        long leastSignificantBits = buffer.getLong();
                        // Next 8 bytes, used as the upper half of the UUID
                        long mostSignificantBits = buffer.getLong();
                        uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, e.toString());
                        // finally still runs on continue, so offset and len advance and the loop
                        // always ends.
                        continue;
                    } finally {
                        // Move the offset to read the next uuid.
                        offset += 15;
                        len -= 16;
                    }
                    }
                    break;
                default:
                    // The type byte is already consumed, so len - 1 bytes remain in this record.
                    offset += (len - 1);
                    break;
            }
        }
        return uuids;
    }

    /**
     * The first UUID that matches either service decides the type. Returns null when none match.
     */
    public static BleDevice.DeviceType parseDeviceType(byte[] scanRecord) {
        List<UUID> serviceUuids = parseServiceUuids(scanRecord);
        for (UUID uuid : serviceUuids) {
            if (uuid.equals(BleUuids.UART_SERVICE)) {
                return BleDevice.DeviceType.DEVICE_TYPE_SELVITO;
            } else if (uuid.equals(BleUuids.LANTERN_SERVICE)) {
                return BleDevice.DeviceType.DEVICE_TYPE_CARMANAH;
            }
        }
        
        return null;
    }
}
