/*
 * Checks, under Robolectric, that hand-built byte records decode into the expected device kind,
 * device-list values and parameter values. Advertisement tests go through the static BleUtils
 * parsers. Characteristic tests feed raw bytes to the LanternParameterHandler of a new
 * LanternDevice and read values back by name as strings. Many values are joined with '|', so one
 * assertion covers a whole record and a failure shows every field at once.
 */
package app.ble.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import app.device.BleUuids;

import ble.selvito.BleUtils;

import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.IntegerParameter;
import com.selvito.sabikcontrol.ble.parameters.status.LanternParameterHandler;
import com.selvito.sabikcontrol.main.DeviceListDevice;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The byte formats the lantern jobs rest on, from hand-written records. */
@RunWith(RobolectricTestRunner.class)
public class LanternFormatsTest {

    /**
     * Splitting on \\s+ lets records be spaced with extra blanks, as in the advertisement below.
     * parseInt reads each pair as 0 to 255, and the byte cast wraps values above 7F, so "FF"
     * becomes -1.
     */
    private static byte[] hex(String text) {
        String[] tokens = text.trim().split("\\s+");
        byte[] bytes = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            bytes[i] = (byte) Integer.parseInt(tokens[i], 16);
        }
        return bytes;
    }

    /** A 128-bit UUID list record, the UUID in little-endian order. */
    private static String uuidRecord(UUID uuid) {
        // The most significant half goes in first, so be holds the UUID big-endian; the loop then
        // emits index 15 down to 0 to reverse it.
        byte[] be = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        // The header's first byte, 0x11 = 17, counts the type byte plus the 16 UUID bytes appended
        // after it.
        StringBuilder record = new StringBuilder("11 07");
        for (int i = 15; i >= 0; i--) {
            // %02X prints the byte unsigned, so -1 appears as FF.
            record.append(String.format(" %02X", be[i]));
        }
        return record.toString();
    }

    /**
     * The product code goes to the device, which builds the handler; the cast throws
     * ClassCastException if another handler type comes back.
     */
    private static LanternParameterHandler handler(int productCode) {
        return (LanternParameterHandler) new LanternDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55",
                productCode).getParameters();
    }

    private static String value(LanternParameterHandler handler, String name) {
        IntegerParameter page = handler.findParameterByName(name);
        // A missing parameter gives null, which String.join writes as the text "null", so a
        // missing field shows up in the joined string.
        return page == null ? null : page.getValue();
    }

    @Test
    public void advertisementRecordsGiveTheKindAndTheListValues() {
        byte[] scan = hex("02 01 06  03 03 0A 18 " + uuidRecord(BleUuids.LANTERN_SERVICE)
                + " 0E FF FF FF 80 20 03 2A 07 00 2C 01 68 03");
        // The kind comes from the service UUID records. The scan with the lantern UUID and the
        // record with only the UART UUID give different kinds, and the first two records alone
        // give none.
        assertEquals(BleDevice.DeviceType.DEVICE_TYPE_CARMANAH, BleUtils.parseDeviceType(scan));
        assertEquals(BleDevice.DeviceType.DEVICE_TYPE_SELVITO, BleUtils.parseDeviceType(hex(uuidRecord(BleUuids.UART_SERVICE))));
        assertNull(BleUtils.parseDeviceType(hex("02 01 06 03 03 0A 18")));

        // The same scan bytes also yield the list fields checked below.
        DeviceListDevice device = BleUtils.parseAdvertisement(new DeviceListDevice("00:11:22:33:44:55"), scan);
        assertEquals(32, device.getProductCode());
        assertEquals(3, device.getLedColour());
        assertEquals(42, device.getBatterySoc());
        assertEquals(7, device.getFlashcode());
        assertEquals(300, device.getEffIntensity());
        assertEquals(3, device.getMode());
        assertTrue(device.isAlc() && device.isRfm() && device.isCharging() && device.isLocal());
    }

    @Test
    public void settingsAndStatusDecodeTheirFields() {
        LanternParameterHandler handler = handler(1);
        // mode 4, sync type 3, dated shutdown and ALC on; code 3, 25.5 cd, dusk 100, dawn 200,
        // 31 December to 2 January, one day after the 2008 epoch
        handler.handleCharacteristicChanged(BleUuids.LANTERN_SETTINGS,
                hex("3C 10 03 00 FF 00 64 00 C8 00 0C 1F 01 02 80 51 01 00"));
        assertEquals("4|3|1|1|3|25|100|200|12.31|1.2", String.join("|", value(handler, "mode"), value(handler, "syncType"),
                value(handler, "datedShutdownEnabled"), value(handler, "alcEnabled"), value(handler, "flashCode"),
                value(handler, "effectiveIntensity"), value(handler, "duskTransitionLevel"),
                value(handler, "dawnTransitionLevel"), value(handler, "datedShutdownStart"), value(handler, "datedShutdownEnd")));
        // Building the expected text with this pattern in the JVM's default time zone, instead of
        // writing it out, keeps the assertion independent of the zone the tests run in.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        assertEquals(format.format(Date.from(Instant.parse("2008-01-02T00:00:00Z"))), value(handler, "utcDateTime"));
        assertEquals("Flash 3 s", handler.getFlashSignal().getSelectedSignal().getName());

        // present: LED temperature and resets, not battery temperature; test mode; low battery
        handler.handleCharacteristicChanged(BleUuids.LANTERN_STATUS, hex("05 08 02 00 80 0C D4 30 F6 FB 02 01"));
        assertEquals("1|1|3.2|12.5|-10|-5|258", String.join("|", value(handler, "testModeActive"),
                value(handler, "lowBatteryFault"), value(handler, "batteryVoltage"), value(handler, "inputVoltage"),
                value(handler, "pcbaTemperature"), value(handler, "ledTemperature"), value(handler, "numberOfReset")));
        // A field the record marks absent must leave no value, so value() has to return null for
        // it.
        assertNull(value(handler, "batteryTemperature"));

        handler.handleCharacteristicChanged(BleUuids.LANTERN_EVENTS, hex("01 00 09 00"));
        assertEquals("1|0009", value(handler, "pincodeEnabled") + "|" + value(handler, "pincode"));
    }

    @Test
    public void locationLimitsAndFlashPatternDecodeTheirFields() {
        LanternParameterHandler handler = handler(1);
        // static and GPS location present, 2D fix, tracking; the GPS longitude below one degree
        handler.handleCharacteristicChanged(BleUuids.LOCATION_DATA,
                hex("86 02 EB 32 A4 F8 D2 02 96 49 00 E1 F5 05 C0 B4 B3 FF"));
        assertEquals("-12.3456789|123.4567890|10.0000000|-0.5000000|1|1", String.join("|", value(handler, "staticLocationLatitude"),
                value(handler, "staticLocationLongitude"), value(handler, "gpsLocationLatitude"),
                value(handler, "gpsLocationLongitude"), value(handler, "gpsFix"), value(handler, "gpsState")));

        // the intensity limits come minimum first, in tenths
        handler.handleCharacteristicChanged(BleUuids.PRIMARY_SETTINGS, hex("32 00 F4 01"));
        IntegerParameter intensity = handler.getParameter(handler.getDescriptors().get("effectiveIntensity").getIndex());
        assertEquals(5f, intensity.getMinValue(), 0f);
        assertEquals(50f, intensity.getMaxValue(), 0f);

        // a preset's flash code keeps its selection when the custom pattern is read
        handler.handleCharacteristicChanged(BleUuids.LANTERN_SETTINGS, hex("00 00 02 00 FA 00 64 00 C8 00 0B 01 03 1F 00 00 00 00"));
        // These bytes are the same as in the second case below. Only the flash code in the
        // preceding settings record differs, so it alone decides between the preset and the custom
        // pattern.
        handler.handleCharacteristicChanged(BleUuids.SECONDARY_SETTINGS, hex("F4 01 DC 05 FA 00 48 EE 00 00"));
        assertEquals("Flash 2 s", handler.getFlashSignal().getSelectedSignal().getName());
        // code 999 selects it; a time over 60 s ends the pattern
        handler.handleCharacteristicChanged(BleUuids.LANTERN_SETTINGS, hex("00 00 E7 03 FA 00 64 00 C8 00 0B 01 03 1F 00 00 00 00"));
        handler.handleCharacteristicChanged(BleUuids.SECONDARY_SETTINGS, hex("F4 01 DC 05 FA 00 48 EE 00 00"));
        FlashSignal custom = handler.getFlashSignal().getSelectedSignal();
        assertEquals(FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_CUSTOM, custom.getType());
        // Pairs are compared by value, so the pattern must hold exactly this one pair.
        assertEquals(List.of(Pair.create(0.5f, 1.5f)), custom.getPairs());
    }
}
