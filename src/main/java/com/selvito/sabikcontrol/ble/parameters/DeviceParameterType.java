/*
 * Maps the type code at the head of a parameter's property string to a parameter type, through a
 * lookup filled once from values(), and marks which types carry enumerated choices.
 * DeviceParameter uses the type to choose its rounding scale and its validation: the integer,
 * long-float and short-float types are range-checked, and every other type accepts any value.
 */
package com.selvito.sabikcontrol.ble.parameters;

import java.util.HashMap;
import java.util.Map;

public enum DeviceParameterType {

	/**
	 * Basic types
	 */
	DEVICE_PARAMETER_TYPE_UNKNOWN (" "),
	DEVICE_PARAMETER_TYPE_INTEGER ("I"),
	/**
	 * Codes are case-sensitive: "F" is the long float, rounded to two decimals, and "f" is the
	 * short float, rounded to one.
	 */
	DEVICE_PARAMETER_TYPE_LONG_FLOAT ("F"),
	DEVICE_PARAMETER_TYPE_SHORT_FLOAT ("f"),
	DEVICE_PARAMETER_TYPE_STRING ("S"),
	/**
	 * The date and time pairs likewise differ only by letter case, "d"/"D" and "t"/"T".
	 */
	DEVICE_PARAMETER_TYPE_SHORT_DATE ("d"),
	DEVICE_PARAMETER_TYPE_LONG_DATE ("D"),
	DEVICE_PARAMETER_TYPE_SHORT_TIME ("t"),
	DEVICE_PARAMETER_TYPE_LONG_TIME ("T"),
	DEVICE_PARAMETER_TYPE_GPS_POSITION ("G"),
	DEVICE_PARAMETER_LED_INTENSITY (""),
	DEVICE_PARAMETER_TYPE_DUSK_TRANSITION_LEVEL ("DUSK_TL"),
	DEVICE_PARAMETER_TYPE_DAWN_TRANSITION_LEVEL ("DAWN_TL"),
	DEVICE_PARAMETER_FLASH_CHARACTER ("FC"),
	DEVICE_PARAMETER_TYPE_PINCODE("PC"),
	DEVICE_PARAMETER_TYPE_PINCODE_ENABLED("PE"),
	/**
	 * Enumerated types 
	 */
	DEVICE_PARAMETER_TYPE_LIGHT_MODE ("#0"),
	DEVICE_PARAMETER_TYPE_LANTERN_TYPE ("#1"),
	DEVICE_PARAMETER_TYPE_CHARGING_MODE ("#2"),
	DEVICE_PARAMETER_TYPE_SYNC_SETTING ("#3"),
	DEVICE_PARAMETER_TYPE_YES_NO ("#4"),
	DEVICE_PARAMETER_TYPE_MODE ("#5"),
	/**
	 * "#5sbt" is a separate code; the lookup matches whole strings, so it never resolves to the
	 * "#5" mode type.
	 */
	DEVICE_PARAMETER_TYPE_MODE_SBT("#5sbt"),
	DEVICE_PARAMETER_TYPE_SYNC_TYPE ("#6"),
	DEVICE_PARAMETER_TYPE_TRANSITION_STATE ("#7"),
	DEVICE_PARAMETER_TYPE_CHARGER_STATE ("#8"),
	DEVICE_PARAMETER_TYPE_GPS_FIX ("#9"),
	DEVICE_PARAMETER_TYPE_GPS_STATE ("#10"),
	DEVICE_PARAMETER_TYPE_HW_WIRELESS ("#11"),
	DEVICE_PARAMETER_TYPE_HW_INSTALLED ("#12"),
	DEVICE_PARAMETER_TYPE_HW_CHARGE_PORT ("#13"),
	DEVICE_PARAMETER_TYPE_HW_CHASSIS_COLOUR ("#14"),
	DEVICE_PARAMETER_TYPE_HW_PRODUCT_TABLE ("#15"),
	DEVICE_PARAMETER_TYPE_HW_LED_COLOUR ("#16"),
	DEVICE_PARAMETER_TYPE_TELEMETRY_ENABLED ("#17"),
	DEVICE_PARAMETER_TYPE_GLOBALSTAR_TX_CHANNEL ("#18"),
	DEVICE_PARAMETER_TYPE_GLOBALSTAR_REPORTING_INTERVAL ("#19"),
	/**
	 * Special types 
	 */
	DEVICE_PARAMETER_TYPE_COMMAND ("CMD");

	// Look-up table to get the parameter type from its code
	private static final Map<String, DeviceParameterType> typeByCode = new HashMap<String, DeviceParameterType>();
	static {
        // Each code must stay distinct, because a repeated code would let the later constant
        // overwrite the earlier one in this map.
        for (DeviceParameterType pt : DeviceParameterType.values()) {
        	typeByCode.put(pt.getCode(), pt);
        }
    }
	
	private final String code;
	
	/**
	 * Creates an instance of an enum device parameter type with a specific code  
	 * 
	 * @param code String
	 */
	DeviceParameterType (String code) {
		this.code = code;
	}
	
	/**
	 * Get a parameter type enum from its string code
	 * @param code String
	 * @return DeviceParameterType enum 
	 */
	public static DeviceParameterType fromCode (String code) {
		// Returns null for any unlisted code, and DeviceParameter then stores that null as its
		// type.
		return (typeByCode.get(code));
	}
	

	/**
	 * True for exactly the types whose codes start with '#'. A type added to that block must also
	 * be added here, and a null type gives false.
	 */
	public static boolean hasChoices (DeviceParameterType type) {
		return (
				type == DEVICE_PARAMETER_TYPE_LIGHT_MODE ||
				type == DEVICE_PARAMETER_TYPE_LANTERN_TYPE ||
				type == DEVICE_PARAMETER_TYPE_CHARGING_MODE ||
				type == DEVICE_PARAMETER_TYPE_SYNC_SETTING || 
				type == DEVICE_PARAMETER_TYPE_MODE ||
				type == DEVICE_PARAMETER_TYPE_MODE_SBT ||
				type == DEVICE_PARAMETER_TYPE_SYNC_TYPE ||
				type == DEVICE_PARAMETER_TYPE_YES_NO ||
				type == DEVICE_PARAMETER_TYPE_TRANSITION_STATE ||
				type == DEVICE_PARAMETER_TYPE_CHARGER_STATE ||
				type == DEVICE_PARAMETER_TYPE_GPS_FIX ||
				type == DEVICE_PARAMETER_TYPE_GPS_STATE ||
				type == DEVICE_PARAMETER_TYPE_HW_WIRELESS ||
				type == DEVICE_PARAMETER_TYPE_HW_INSTALLED ||
				type == DEVICE_PARAMETER_TYPE_HW_CHARGE_PORT ||
				type == DEVICE_PARAMETER_TYPE_HW_CHASSIS_COLOUR ||
				type == DEVICE_PARAMETER_TYPE_HW_PRODUCT_TABLE ||
				type == DEVICE_PARAMETER_TYPE_HW_LED_COLOUR ||
				type == DEVICE_PARAMETER_TYPE_TELEMETRY_ENABLED ||
				type == DEVICE_PARAMETER_TYPE_GLOBALSTAR_REPORTING_INTERVAL ||
				type == DEVICE_PARAMETER_TYPE_GLOBALSTAR_TX_CHANNEL				
				);
	}

	/**
	 * 
	 * @return the string code for the parameter type
	 */
	public String getCode() {
		return this.code;
	}
	
}
