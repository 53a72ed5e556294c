/*
 * Fixed BLE UUID constants listed as services, then characteristics, then one descriptor. The UART
 * entries share one custom 128-bit base and the lantern, location and telematics entries share
 * another. DEVICE_INFO_SERVICE, its six string characteristics and CLIENT_CONFIG_DESCRIPTOR use
 * the standard Bluetooth base 0000xxxx-0000-1000-8000-00805F9B34FB. UUID.fromString accepts upper
 * and lower hex alike and equals() compares bits, so the mixed case here does not affect matching
 * against discovered services.
 */
package app.device;

import java.util.UUID;

public class BleUuids {
    /**
     * UART_SERVICE and its four characteristics share the base
     * 6e40xxxx-b5a3-f393-e0a9-e50e24dcca9f and differ only in the first group.
     */
    public static final UUID UART_SERVICE      = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9f");
    /**
     * All lantern service and characteristic UUIDs share the base F189xxxx-F5A3-4ED5-9774-A2569DE5A77C.
     */
    public static final UUID LANTERN_SERVICE       = UUID.fromString("F189C625-F5A3-4ED5-9774-A2569DE5A77C");
    /**
     * 0x180A in the standard base is the Bluetooth SIG Device Information service; the six 0x2Axx
     * constants further down are read under it.
     */
    public static final UUID DEVICE_INFO_SERVICE   = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    public static final UUID LOCATION_SERVICE      = UUID.fromString("F18987F7-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID TELEMATICS_SERVICE    = UUID.fromString("F1894BA8-F5A3-4ED5-9774-A2569DE5A77C");


    public static final UUID UART_RX_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9f");
    public static final UUID UART_TX_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9f");
    public static final UUID UART_PROPERTIES_CHAR = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9f");
    public static final UUID UART_COMMAND_CHAR = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9f");
    /**
     * These and the LOCATION_* and TELEMATICS_* characteristics below all use the F189 base, so
     * which service a constant belongs to is shown only by its name and position here, not by its
     * value.
     */
    public static final UUID LANTERN_STATUS       = UUID.fromString("F189932C-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID LANTERN_EVENTS       = UUID.fromString("F1898ED1-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID LANTERN_SETTINGS     = UUID.fromString("F18962ED-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID LANTERN_INFO         = UUID.fromString("F189243F-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID TERTIARY_SETTINGS    = UUID.fromString("F189FEF2-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID LANTERN_STATISTICS   = UUID.fromString("F189C7F9-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID EXTENDED_STATUS      = UUID.fromString("F189B565-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID PRIMARY_SETTINGS     = UUID.fromString("F189F062-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID SECONDARY_SETTINGS   = UUID.fromString("F1893A78-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID CONTROL_POINT        = UUID.fromString("F189AF5F-F5A3-4ED5-9774-A2569DE5A77C");


    /**
     * Standard Device Information characteristics in the SIG base: 2A29 manufacturer name, 2A24
     * model number, 2A25 serial number, 2A27 hardware revision, 2A26 firmware revision, 2A28
     * software revision.
     */
    public static final UUID MANUFACTURER_NAME = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    public static final UUID MODEL_NUMBER      = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    public static final UUID SERIAL_NUMBER     = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    public static final UUID SOFTWARE_REVISION = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    /**
     * From here the F189-base characteristics belong to LOCATION_SERVICE and TELEMATICS_SERVICE,
     * although they follow the device information group without a separate heading.
     */
    public static final UUID LOCATION_DATA        = UUID.fromString("F189FEA3-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID LOCATION_CONTROL_POINT = UUID.fromString("F189EC37-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID TELEMATICS_SETTINGS = UUID.fromString("F18963F7-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID TELEMATICS_STATUS = UUID.fromString("F189B08D-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID TELEMATICS_REPORT = UUID.fromString("F189F181-F5A3-4ED5-9774-A2569DE5A77C");
    public static final UUID TELEMATICS_CONTROL_POINT = UUID.fromString("F189A75A-F5A3-4ED5-9774-A2569DE5A77C");

    // BLE Descriptor
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
