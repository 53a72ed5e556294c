/*
 * Maps the one-letter class codes read from a parameter's property string to constants, through a
 * lookup filled from values() when the enum loads.
 */
package com.selvito.sabikcontrol.ble.parameters;

import java.util.HashMap;
import java.util.Map;

public enum DeviceParameterClass {

	DEVICE_PARAMETER_CLASS_BASIC ("B"),
	DEVICE_PARAMETER_CLASS_EXTENDED ("E"),
	DEVICE_PARAMETER_CLASS_OPTIONAL ("O");
	
	private final String code;
	
	private static final Map<String, DeviceParameterClass> classByCode = new HashMap<String, DeviceParameterClass>();
	static {
        for (DeviceParameterClass pc : DeviceParameterClass.values()) {
        	classByCode.put(pc.getCode(), pc);
        }
    }
	
	DeviceParameterClass (String code) {
		this.code = code;
	}
	
	/**
	 * Returns null for any code not listed, such as a lowercase "b".
	 */
	public static DeviceParameterClass fromCode (String code) {
		return (classByCode.get(code));
	}

	public String getCode() {
		return this.code;
	}
	
}
