/*
 * Stand-in for a lantern of LanternDevice's kind, which can't be had here: a simulated BLE
 * peripheral keeping its own state (name, product code, mode, flash code, intensity and limits,
 * dusk/dawn levels, dated shutdown, clock, pincode and its flag, hardware configuration, device
 * information, static and GPS location, counters, custom flash pattern, LED bin code, impact
 * detection on the legacy kind, telematics when it has that service). In range it advertises a
 * 128-bit service list with the lantern service and a 0xFF record (type, company, hardware flags,
 * product code, LED colour, battery %, flash code, spare, intensity x10, scan flags). Its
 * characteristics carry its state in the formats LanternParameterHandler decodes. A control-point
 * write changes its state and is answered by a notification [0x80, op code, result]; the
 * characteristic the change shows in (settings, status, pincode, telematics settings) is then
 * notified too. Product code 32 is the legacy kind; its firmware from 1.4 on sends the impact
 * detection layout of the settings.
 */
package stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.device.BleUuids;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SimulatedLantern extends SimulatedPeripheral {
    public static final int SUCCESS = 1, OP_CODE_NOT_SUPPORTED = 3, INVALID_PARAMETER = 4;
    private static final int[] MODE_FLAGS = {0, 0x400, 0x800, 0xC00, 0x1000};

    public final int productCode;
    public final boolean telematics;
    private final String factoryName;
    public String name, firmware;
    public int mode, flashCode = 2, intensity = 250, intensityMin = 50, intensityMax = 600;
    public int dusk = 100, dawn = 200, syncType, pincode = 1234;
    public int[] shutdown = {11, 1, 3, 31}; // start month, start day, end month, end day
    public boolean alc = true, rfm, datedShutdown, testMode, pincodeEnabled, charging;
    public long clock = 500_000_000; // seconds since 2008-01-01 UTC
    public int hardware = 0x88, ledColour = 1, battery = 85; // GPS and switch fitted
    public int staticLat = 492_500_000, staticLon = -32_500_000, gpsLat = 492_600_000, gpsLon = -32_400_000;
    public int resets = 3, powerCycles = 7, upTime = 3600, operatingTime = 7200;
    public final int[] pattern = new int[18]; // custom flash timings in ms, pairs, 0 ends
    public String ledBinCode = "B4";
    public boolean impactDetection = true;
    public int impactFilterA = 10, impactFilterB = 20, impactThreshold = 300, impactPeaks = 3;
    public int impactMax = 420, impactLast = 180, impactCount = 5;
    public int telemetry, reportingInterval, geofenceSize = 200, geofenceLat, geofenceLon;
    public boolean reducedFixMode;
    public long weeklyOffset = 3600;

    public SimulatedLantern(String address, String name, int productCode, boolean telematics) {
        super(address, name);
        this.name = this.factoryName = name;
        this.productCode = productCode;
        this.telematics = telematics;
        firmware = productCode == 32 ? "FW 1.4.2" : "FW 2.3.1";
    }

    @Override
    protected byte[] advertisement() {
        UUID service = BleUuids.LANTERN_SERVICE;
        int modeFlags = new int[] {0, 0x20, 0x40, 0x60, 0x80}[mode];
        int scanFlags = 0x4 | (alc ? 0x8 : 0) | modeFlags | (charging ? 0x100 : 0) | (rfm ? 0x200 : 0);
        return le(33).put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits())
                .put((byte) 14).put((byte) 0xFF).putShort((short) 0xFFFF)
                .put((byte) hardware).put((byte) productCode).put((byte) ledColour).put((byte) battery)
                .put((byte) flashCode).put((byte) 0).putShort((short) intensity).putShort((short) scanFlags)
                .array();
    }

    @Override
    protected List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(BleUuids.LANTERN_SERVICE, characteristics(BleUuids.LANTERN_STATUS,
                BleUuids.LANTERN_EVENTS, BleUuids.LANTERN_SETTINGS, BleUuids.LANTERN_INFO,
                BleUuids.TERTIARY_SETTINGS, BleUuids.LANTERN_STATISTICS, BleUuids.EXTENDED_STATUS,
                BleUuids.PRIMARY_SETTINGS, BleUuids.SECONDARY_SETTINGS, BleUuids.CONTROL_POINT)));
        services.add(service(BleUuids.DEVICE_INFO_SERVICE, characteristics(BleUuids.MANUFACTURER_NAME,
                BleUuids.MODEL_NUMBER, BleUuids.SERIAL_NUMBER, BleUuids.HARDWARE_REVISION,
                BleUuids.FIRMWARE_REVISION, BleUuids.SOFTWARE_REVISION)));
        services.add(service(BleUuids.LOCATION_SERVICE,
                characteristics(BleUuids.LOCATION_DATA, BleUuids.LOCATION_CONTROL_POINT)));
        if (telematics) {
            services.add(service(BleUuids.TELEMATICS_SERVICE, characteristics(BleUuids.TELEMATICS_SETTINGS,
                    BleUuids.TELEMATICS_STATUS, BleUuids.TELEMATICS_REPORT, BleUuids.TELEMATICS_CONTROL_POINT)));
        }
        return services;
    }

    @Override
    protected byte[] read(UUID c) {
        if (c.equals(BleUuids.LANTERN_STATUS)) {
            // present: LED, battery temperature, resets, power cycles; LED active
            int flags = 0xF | (testMode ? 0x800 : 0) | (alc ? 0x1000 : 0) | 0x2000;
            return le(15).putShort((short) flags).putShort((short) 0).putShort((short) 6400)
                    .putShort((short) 0).put((byte) 25).put((byte) 30).put((byte) 22)
                    .putShort((short) resets).putShort((short) powerCycles).array();
        } else if (c.equals(BleUuids.LANTERN_EVENTS)) {
            return le(4).putShort((short) (pincodeEnabled ? 1 : 0)).putShort((short) pincode).array();
        } else if (c.equals(BleUuids.LANTERN_SETTINGS)) {
            return settings();
        } else if (c.equals(BleUuids.LANTERN_INFO)) {
            return le(4).putShort((short) hardware).put((byte) productCode).put((byte) ledColour).array();
        } else if (c.equals(BleUuids.TERTIARY_SETTINGS)) {
            return name.getBytes(StandardCharsets.ISO_8859_1);
        } else if (c.equals(BleUuids.LANTERN_STATISTICS)) {
            return le(20).putInt(upTime).putInt(operatingTime).putInt((int) clock - 600)
                    .putInt(12_500).putInt(11_250).array();
        } else if (c.equals(BleUuids.EXTENDED_STATUS)) {
            return ledBinCode.getBytes(StandardCharsets.ISO_8859_1);
        } else if (c.equals(BleUuids.PRIMARY_SETTINGS)) {
            return le(4).putShort((short) intensityMin).putShort((short) intensityMax).array();
        } else if (c.equals(BleUuids.SECONDARY_SETTINGS)) {
            ByteBuffer b = le(2 * pattern.length);
            for (int t : pattern) {
                b.putShort((short) t);
            }
            return b.array();
        } else if (c.equals(BleUuids.MANUFACTURER_NAME)) {
            return latin1("Simulated Lanterns");
        } else if (c.equals(BleUuids.MODEL_NUMBER)) {
            return latin1("Model " + productCode);
        } else if (c.equals(BleUuids.SERIAL_NUMBER)) {
            return latin1("SN" + getAddress().replace(":", ""));
        } else if (c.equals(BleUuids.HARDWARE_REVISION)) {
            return latin1("HW 3");
        } else if (c.equals(BleUuids.FIRMWARE_REVISION)) {
            return latin1(firmware);
        } else if (c.equals(BleUuids.SOFTWARE_REVISION)) {
            return latin1("SW 1.0");
        } else if (c.equals(BleUuids.LOCATION_DATA)) {
            // GPS present, static and GPS location present, 3D fix, GPS locked
            return le(18).putShort((short) (0x7 | 0x100 | 0x400)).putInt(staticLat).putInt(staticLon)
                    .putInt(gpsLat).putInt(gpsLon).array();
        } else if (c.equals(BleUuids.TELEMATICS_SETTINGS)) {
            int flags = telemetry | (telemetry > 0 ? 0x4 : 0) | reportingInterval << 6 | (reducedFixMode ? 0x100 : 0);
            return le(20).putShort((short) flags).putShort((short) geofenceSize).putInt(geofenceLat)
                    .putInt(geofenceLon).putInt(geofenceLat).putInt(geofenceLon).array();
        } else if (c.equals(BleUuids.TELEMATICS_STATUS)) {
            // Globalstar present, no faults, no fail, sent at the clock, distances unknown
            return le(20).putShort((short) 1).putShort((short) 0).put(new byte[8]).putInt((int) clock)
                    .putShort((short) 0xFFFF).putShort((short) 0xFFFF).array();
        } else if (c.equals(BleUuids.TELEMATICS_REPORT)) {
            return le(4).putInt((int) weeklyOffset).array();
        }
        return new byte[0];
    }

    @Override
    protected void onWrite(UUID c, byte[] value) {
        int op = value[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(value, 1, value.length);
        UUID changed = null;
        int result;
        if (c.equals(BleUuids.CONTROL_POINT)) {
            result = lanternCommand(op, p);
            changed = op == 0x0E ? BleUuids.LANTERN_STATUS : op == 0x10 || op == 0x11 ? BleUuids.LANTERN_EVENTS
                    : op == 0x0C || op >= 0x12 && op <= 0x13 ? null : BleUuids.LANTERN_SETTINGS;
        } else if (c.equals(BleUuids.LOCATION_CONTROL_POINT)) {
            result = locationCommand(op, p);
        } else if (c.equals(BleUuids.TELEMATICS_CONTROL_POINT)) {
            result = telematicsCommand(op, p);
            changed = BleUuids.TELEMATICS_SETTINGS;
        } else {
            return;
        }
        notify(c, new byte[] {(byte) 0x80, (byte) op, (byte) result});
        if (result == SUCCESS && changed != null) {
            notify(changed, read(changed));
        }
    }

    private int lanternCommand(int op, byte[] p) {
        long v = value(p);
        boolean legacy = productCode == 32;
        switch (op) {
            case 0x01: if (v > 4) return INVALID_PARAMETER; mode = (int) v; break;
            case 0x02: if (v > 999) return INVALID_PARAMETER; flashCode = (int) v; break;
            case 0x03: if (v < intensityMin || v > intensityMax) return INVALID_PARAMETER; intensity = (int) v; break;
            case 0x04: if (v > 500) return INVALID_PARAMETER; dusk = (int) v; break;
            case 0x05: if (v > 500) return INVALID_PARAMETER; dawn = (int) v; break;
            case 0x06: case 0x08: if (v < 1 || v > 12) return INVALID_PARAMETER; shutdown[op - 6] = (int) v; break;
            case 0x07: case 0x09: if (v < 1 || v > 31) return INVALID_PARAMETER; shutdown[op - 6] = (int) v; break;
            case 0x0A: if (v > 1) return INVALID_PARAMETER; datedShutdown = v == 1; break;
            case 0x0B: if (v > 3) return INVALID_PARAMETER; syncType = (int) v; break;
            case 0x0C: {
                int slot = p[0] & 0xFF, ms = (int) value(Arrays.copyOfRange(p, 1, p.length));
                if (slot >= pattern.length || ms > 60_000) return INVALID_PARAMETER;
                pattern[slot] = ms;
                break;
            }
            case 0x0D: if (v > 1) return INVALID_PARAMETER; alc = v == 1; break;
            case 0x0E: if (v > 1) return INVALID_PARAMETER; testMode = v == 1; break;
            case 0x0F: clock = v; break;
            case 0x10: if (v > 1) return INVALID_PARAMETER; pincodeEnabled = v == 1; break;
            case 0x11: if (v > 9999) return INVALID_PARAMETER; pincode = (int) v; break;
            case 0x12: if (p.length < 1 || p.length > 20) return INVALID_PARAMETER;
                name = new String(p, StandardCharsets.ISO_8859_1); break;
            case 0x13: name = factoryName; break;
            case 0x14: if (!legacy) return OP_CODE_NOT_SUPPORTED; if (v > 1) return INVALID_PARAMETER; impactDetection = v == 1; break;
            case 0x15: if (!legacy) return OP_CODE_NOT_SUPPORTED; if (v > 255) return INVALID_PARAMETER; impactFilterA = (int) v; break;
            case 0x16: if (!legacy) return OP_CODE_NOT_SUPPORTED; if (v > 255) return INVALID_PARAMETER; impactFilterB = (int) v; break;
            case 0x17: if (!legacy) return OP_CODE_NOT_SUPPORTED; if (v > 0xFFFF) return INVALID_PARAMETER; impactThreshold = (int) v; break;
            case 0x18: if (!legacy) return OP_CODE_NOT_SUPPORTED; if (v > 255) return INVALID_PARAMETER; impactPeaks = (int) v; break;
            case 0x19: if (!legacy) return OP_CODE_NOT_SUPPORTED; impactMax = impactLast = impactCount = 0; break;
            default: return OP_CODE_NOT_SUPPORTED;
        }
        return SUCCESS;
    }

    private int locationCommand(int op, byte[] p) {
        if (op != 0x02) {
            return OP_CODE_NOT_SUPPORTED;
        }
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int lat = b.getInt(), lon = b.getInt();
        if (Math.abs((long) lat) > 900_000_000L || Math.abs((long) lon) > 1_800_000_000L) {
            return INVALID_PARAMETER;
        }
        staticLat = lat;
        staticLon = lon;
        return SUCCESS;
    }

    private int telematicsCommand(int op, byte[] p) {
        long v = value(p);
        switch (op) {
            case 0x01:
                if (v > 2) return INVALID_PARAMETER;
                telemetry = (int) v;
                if (telemetry > 0) { // acquires the geofence centre where it stands
                    geofenceLat = gpsLat;
                    geofenceLon = gpsLon;
                }
                break;
            case 0x02: if (v > 2) return INVALID_PARAMETER; reportingInterval = (int) v; break;
            case 0x03: if (v > 5000) return INVALID_PARAMETER; geofenceSize = (int) v; break;
            case 0x05: if (v > 1) return INVALID_PARAMETER; reducedFixMode = v == 1; break;
            case 0x06: if (v > 604_800) return INVALID_PARAMETER; weeklyOffset = v; break;
            default: return OP_CODE_NOT_SUPPORTED;
        }
        return SUCCESS;
    }

    private byte[] settings() {
        int flags = (alc ? 0x4 : 0) | syncType << 4 | 0x100 | MODE_FLAGS[mode];
        String[] version = firmware.substring(firmware.lastIndexOf(' ') + 1).split("\\.");
        int major = Integer.parseInt(version[0]), minor = Integer.parseInt(version[1]);
        if (productCode == 32 && (major > 1 || major == 1 && minor >= 4)) {
            return le(16).putShort((short) (flags | (impactDetection ? 0x8 : 0))).put((byte) impactFilterA)
                    .put((byte) impactFilterB).putShort((short) impactThreshold).put((byte) impactPeaks)
                    .putShort((short) impactMax).putShort((short) impactLast).putInt((int) clock - 86_400)
                    .put((byte) impactCount).array();
        }
        ByteBuffer b = le(18).putShort((short) (flags | (datedShutdown ? 0x8 : 0))).putShort((short) flashCode)
                .putShort((short) intensity).putShort((short) dusk).putShort((short) dawn);
        for (int s : shutdown) {
            b.put((byte) s);
        }
        return b.putInt((int) clock).array();
    }

    private static BluetoothGattCharacteristic[] characteristics(UUID... uuids) {
        BluetoothGattCharacteristic[] c = new BluetoothGattCharacteristic[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            c[i] = characteristic(uuids[i], BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }
        return c;
    }

    /** The payload read as an unsigned little-endian number. */
    private static long value(byte[] p) {
        long v = 0;
        for (int i = Math.min(p.length, 4) - 1; i >= 0; i--) {
            v = v << 8 | (p[i] & 0xFF);
        }
        return v;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
