package com.selvito.sabikcontrol.ble.parameters;

import java.util.HashMap;
import java.util.Map;

/**
 * The first digit of each code matches its page number. parseProperties looks groups up with the
 * first two characters of the page field.
 */
public enum DeviceParameterGroup {

	/**
	 * Groups used by the status page  
	 */
	DEVICE_PARAMETER_GROUP_STATUS_LIGHT ("1A"),
	DEVICE_PARAMETER_GROUP_STATUS_POWER ("1B"),
	DEVICE_PARAMETER_GROUP_STATUS_TEMPERATURE ("1C"),
	DEVICE_PARAMETER_GROUP_STATUS_POSITION ("1D"),
	DEVICE_PARAMETER_GROUP_STATUS_COUNTERS ("1E"),
	DEVICE_PARAMETER_GROUP_STATUS_ENGINEERING ("1F"),
	/**
	 * Four-character codes like this are found only when fromCode gets all four characters. The
	 * two-character lookup in parseProperties cannot return them.
	 */
	DEVICE_PARAMETER_GROUP_STATUS_TELEMATICS ("1F01"),

	/**
	 * Groups used by the config page
	 */
	DEVICE_PARAMETER_GROUP_CONFIG_FLASHER ("2A"),
	DEVICE_PARAMETER_GROUP_CONFIG_CHARGER_SETTINGS ("2B"),
	DEVICE_PARAMETER_GROUP_CONFIG_GPS_AND_SYNC ("2C"),
	DEVICE_PARAMETER_GROUP_CONFIG_TILT_AND_IMPACT ("2D"),
	DEVICE_PARAMETER_GROUP_CONFIG_DATED_SHUTDOWN ("2E"),
	DEVICE_PARAMETER_GROUP_CONFIG_BLUETOOTH_SETTINGS ("2F"),
	DEVICE_PARAMETER_GROUP_CONFIG_TELEMATICS ("2F01"),
	DEVICE_PARAMETER_GROUP_CONFIG_IMPACT_DETECTION ("2F02"),

	/**
	 * Groups used by the about page
	 */
	DEVICE_PARAMETER_GROUP_ABOUT_DEVICE ("4A");

	// Look-up table to get the group from its code
	private static final Map<String, DeviceParameterGroup> codeMap = new HashMap<String, DeviceParameterGroup>();
	static {
		// Codes must stay unique, since a duplicate would replace the earlier entry in codeMap.
		for (DeviceParameterGroup gr : DeviceParameterGroup.values()) {
			codeMap.put(gr.getCode(), gr);
		}
	}

	private final String code;

	/**
	 * Creates a new parameter group with the defined code
	 * @param code String
	 */
	DeviceParameterGroup(String code) {
		this.code = code;
	}

	/**
	 * Get a parameter group from a code
	 * @param code String
	 * @return DeviceParameterGroup enum
	 */
	public static DeviceParameterGroup fromCode(String code) {
		// Returns null for an unknown code.
		return codeMap.get(code);
	}

	/**
	 * @return group code
	 */
	public String getCode() {
		return this.code;
	}
}
