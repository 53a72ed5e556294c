/*
 * Turns raw integer bit masks read from a device into EnumSets of named flags, with one enum and
 * one decode method for each kind of mask: status, configuration, PIN and GPS. Each decode method
 * walks its enum in declaration order and keeps every constant whose code bits are all set in the
 * input. A zero mask therefore yields an empty set, and set bits that no constant names are
 * dropped. The decoder holds no state, so one instance can serve every call.
 */
package com.selvito.sabikcontrol.ble.parameters.status;

import java.util.EnumSet;

public class DeviceFlagDecoder {

    // Status flags
    public enum StatusFlags {
        /**
         * StatusFlags combines several groups whose codes reuse the same low bits, so one set bit
         * selects a constant from each group that carries it.
         */
        PRESENT_LED_TEMPERATURE(0x00000001),
        PRESENT_BATTERY_TEMPERATURE(0x00000002),
        PRESENT_NUMBER_OF_RESET(0x00000004),
        PRESENT_NUMBER_OF_POWER_CYCLES(0x00000008),
        STATUS_DATED_SHUTDOWN_ACTIVE(0x00000200),
        STATUS_EXTERNAL_INPUT_ACTIVE(0x00000400),
        STATUS_TEST_MODE_ACTIVE(0x00000800),
        STATUS_ALC_ACTIVE(0x00001000),
        STATUS_LED_ACTIVE(0x00002000),

        /* Faults */
        FAULTS_LIGHT(0x00000001),
        FAULTS_LOW_BATTERY(0x00000002),
        FAULTS_TWENTY_FOUR_HOUR_SHUTDOWN(0x00000004),

        /* Hardware Configuration */
        HW_WIRELESS1(0x00000001),
        HW_WIRELESS2(0x00000002),
        HW_WIRELESS3(0x00000004),
        HW_GPS(0x00000008),
        HW_CHARGE_PORT1(0x00000010),
        HW_CHARGE_PORT2(0x00000020),
        HW_IR(0x00000040),
        HW_SWITCH(0x00000080),
        HW_CHASSIS_COLOUR1(0x00000100),
        HW_CHASSIS_COLOUR2(0x00000200),
        HW_CHASSIS_COLOUR3(0x00000400),

        SCAN_FAULT(0x00000001),
        SCAN_24SHUTDOWN_FAULT(0x00000002),

        SCAN_LED_ACTIVE(0x00000004),
        SCAN_ALC_ENAB(0x00000008),
        SCAN_DATED_SHUTDOWN_ENAB(0x00000010),

        SCAN_MODE1(0x00000020),
        SCAN_MODE2(0x00000040),
        SCAN_MODE3(0x00000080),

        SCAN_CHARGING(0x00000100),
        SCAN_RFM_ENABLED(0x00000200);


        /**
         * Bit mask tested by the decode methods; it is private to the enum but readable by the
         * enclosing decoder, because nested types share private access.
         */
        private final int code;

        StatusFlags(int newCode) {
            code = newCode;
        }
    }

    public enum ConfigFlags {
        CONFIG_RESERVED1(0x00000001),
        CONFIG_RESERVED2(0x00000002),
        CONFIG_ALC_ENABLED(0x00000004),
        CONFIG_DATED_SHUTDOWN_ENABLED(0x00000008),
        CONFIG_IMPACT_DETECTION_ENABLED(0x00000008),
        CONFIG_SYNC_TYPE_1(0x00000010),
        CONFIG_SYNC_TYPE_2(0x00000020),
        CONFIG_TRANSITION_STATE(0x00000040),
        CONFIG_CHARGED_IN_LAST_12_HOURS(0x00000080),
        CONFIG_CHARGER_STATE1(0x00000100),
        CONFIG_CHARGER_STATE2(0x00000200),
        CONFIG_MODE1(0x00000400),
        CONFIG_MODE2(0x00000800),
        CONFIG_MODE3(0x00001000);

        private final int code;

        ConfigFlags(int newCode) {
            code = newCode;
        }
    }

    public enum PinFlags {
        PIN_CODE_MODE(0x00000001);

        private final int code;

        PinFlags(int newCode) {
            code = newCode;
        }
    }

    public enum GpsFlags {
        PRESENT_GPS(0x00000001),
        PRESENT_STATIC_LOCATION(0x00000002),
        PRESENT_GPS_LOCATION(0x00000004),
        PRESENT_GPS_TOW(0x00000008),
        PRESENT_GPS_EHPE(0x00000010),
        PRESENT_GPS_HDOP(0x00000020),
        PRESENT_GPS_UTC(0x00000040),
        LOCATION_GPS_FIX1(0x00000080),
        LOCATION_GPS_FIX2(0x00000100),
        LOCATION_GPS_STATE1(0x00000200),
        LOCATION_GPS_STATE2(0x00000400);

        private final int code;

        GpsFlags(int newCode) {
            code = newCode;
        }
    }

    /**
     * Example: 0x0C00 sets bits 0x400 and 0x800 and gives {CONFIG_MODE1, CONFIG_MODE2}; the mode
     * comes back as separate bits, not as a number.
     */
    public EnumSet<ConfigFlags> decodeConfig(int flags) {
        EnumSet<ConfigFlags> decoded = EnumSet.noneOf(ConfigFlags.class);

        for (ConfigFlags flag : ConfigFlags.values()) {
            // Comparing with the full code rather than testing for non-zero means a multi-bit code
            // would need every one of its bits set; with single-bit codes both tests agree.
            if ((flag.code & flags) == flag.code) {
                decoded.add(flag);
            }
        }

        return decoded;
    }

    /**
     * Example: 0x2001 gives STATUS_LED_ACTIVE for 0x2000, plus PRESENT_LED_TEMPERATURE,
     * FAULTS_LIGHT, HW_WIRELESS1 and SCAN_FAULT, because all four of those share 0x1.
     */
    public EnumSet<StatusFlags> decodeStatus(int flags) {
        EnumSet<StatusFlags> decoded = EnumSet.noneOf(StatusFlags.class);

        for (StatusFlags flag : StatusFlags.values()) {
            if ((flag.code & flags) == flag.code) {
                decoded.add(flag);
            }
        }

        return decoded;
    }

    /**
     * Only bit 0x1 is examined: decodePin(0x3) returns {PIN_CODE_MODE} and ignores 0x2.
     */
    public EnumSet<PinFlags> decodePin(int flags) {
        EnumSet<PinFlags> decoded = EnumSet.noneOf(PinFlags.class);

        for (PinFlags flag : PinFlags.values()) {
            if ((flag.code & flags) == flag.code) {
                decoded.add(flag);
            }
        }

        return decoded;
    }

    /**
     * Example: decodeGps(0x180) returns {LOCATION_GPS_FIX1, LOCATION_GPS_FIX2}; two-bit fields
     * such as the fix and state pairs come back as two separate flags.
     */
    public EnumSet<GpsFlags> decodeGps(int flags) {
        EnumSet<GpsFlags> decoded = EnumSet.noneOf(GpsFlags.class);

        for (GpsFlags flag : GpsFlags.values()) {
            if ((flag.code & flags) == flag.code) {
                decoded.add(flag);
            }
        }

        return decoded;
    }
}
