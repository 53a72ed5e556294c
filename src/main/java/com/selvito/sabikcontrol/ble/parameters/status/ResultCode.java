/*
 * Names the integer result codes 0x01 to 0x04 and maps them back from their numbers.
 */
package com.selvito.sabikcontrol.ble.parameters.status;

import java.util.HashMap;
import java.util.Map;

public enum ResultCode {
    Success(0x01),
    Failed(0x02),
    OpCodeNotSupported(0x03),
    InvalidParameter(0x04);

    private final int code;
    /**
     * The table is filled in the static block because enum constants are built before later static
     * fields, so byCode is still null inside the constructor.
     */
    private static final Map<Integer, ResultCode> byCode = new HashMap<>();

    static {
        for (ResultCode e : ResultCode.values()) {
            byCode.put(e.getCode(), e);
        }
    }

    private ResultCode(int code) {
        this.code = code;
    }

    /**
     * Returns null for any code that has no constant, such as 0 or 0x05.
     */
    public static ResultCode fromCode(int code) {
        return byCode.get(code);
    }

    public int getCode() {
        return code;
    }
}
