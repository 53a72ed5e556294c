/*
 * Decodes three telemetry bit masks, the presence, fault and telemetry setting words, into
 * EnumSets, all by the same rule: each method keeps every constant whose code bits are all set in
 * the input. The codes within each enum are distinct single bits, so a zero mask gives an empty
 * set and higher unlisted bits are ignored.
 */
package com.selvito.sabikcontrol.ble.parameters.status;

import java.util.EnumSet;

public class TelemetryFlagDecoder {

    public enum PresentFlags {
        GLOBALSTAR_PRESENT(0x00000001),
        GSM_PRESENT(0x00000002),
        REDUCED_FIX_MODE_ENABLED(0x00000004);

        private final int code;

        PresentFlags(int newCode) {
            code = newCode;
        }
    }

    public enum FaultFlags {
        GLOBALSTAR_FAULT(0x00000001),
        GSM_FAULT(0x00000002),
        GEOFENCE_FAULT(0x00000004);

        private final int code;

        FaultFlags(int newCode) {
            code = newCode;
        }
    }

    public enum TelemetryFlags {
        TELEMETRY_ENABLED_1(0x00000001),
        TELEMETRY_ENABLED_2(0x00000002),
        GEOFENCE_ENABLED(0x00000004),
        GLOBALSTAR_TX_CHANNEL_1(0x00000008),
        GLOBALSTAR_TX_CHANNEL_2(0x00000010),
        GLOBALSTAR_AUTO_CHANNEL_SELECT(0x00000020),
        GLOBALSTAR_REPORTING_INTERVAL_1(0x00000040),
        GLOBALSTAR_REPORTING_INTERVAL_2(0x00000080),
        AUTOMATIC_REDUCED_FIX_MODE(0x00000100);

        private final int code;

        TelemetryFlags(int newCode) {
            code = newCode;
        }
    }

    /**
     * Example: decodePresent(0x5) returns {GLOBALSTAR_PRESENT, REDUCED_FIX_MODE_ENABLED}.
     */
    public EnumSet<PresentFlags> decodePresent(int flags) {
        EnumSet<PresentFlags> decoded = EnumSet.noneOf(PresentFlags.class);

        for (PresentFlags flag : PresentFlags.values()) {
            if ((flag.code & flags) == flag.code) {
                decoded.add(flag);
            }
        }

        return decoded;
    }

    public EnumSet<FaultFlags> decodeFaults(int flags) {
        EnumSet<FaultFlags> decoded = EnumSet.noneOf(FaultFlags.class);

        for (FaultFlags flag : FaultFlags.values()) {
            if ((flag.code & flags) == flag.code) {
                decoded.add(flag);
            }
        }

        return decoded;
    }

    /**
     * Example: decodeTelemetry(0x0A) returns {TELEMETRY_ENABLED_2, GLOBALSTAR_TX_CHANNEL_1};
     * paired fields such as the channel and reporting-interval bits are reported as separate
     * flags.
     */
    public EnumSet<TelemetryFlags> decodeTelemetry(int flags) {
        EnumSet<TelemetryFlags> decoded = EnumSet.noneOf(TelemetryFlags.class);

        for (TelemetryFlags flag : TelemetryFlags.values()) {
            if ((flag.code & flags) == flag.code) {
                decoded.add(flag);
            }
        }

        return decoded;
    }
}
