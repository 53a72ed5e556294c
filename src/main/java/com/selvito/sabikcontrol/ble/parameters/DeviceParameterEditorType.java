/*
 * Maps editor codes to editor kinds through a lookup filled from values() when the enum loads;
 * DeviceParameter starts every parameter at the default kind.
 */
package com.selvito.sabikcontrol.ble.parameters;

import java.util.HashMap;
import java.util.Map;

public enum DeviceParameterEditorType {
	
	DEVICE_PARAMETER_EDITOR_TYPE_DEFAULT (""),
	DEVICE_PARAMETER_EDITOR_TYPE_TEXT ("T");
	
	private final String code;
	
	private static final Map<String, DeviceParameterEditorType> editorByCode = new HashMap<String, DeviceParameterEditorType>();
	static {
        for (DeviceParameterEditorType ec : DeviceParameterEditorType.values()) {
        	editorByCode.put(ec.getCode(), ec);
        }
    }
	
	DeviceParameterEditorType (String code) {
		this.code = code;
	}
	
	/**
	 * The lookup is exact and returns null for unlisted codes, such as a lowercase "t".
	 */
	public static DeviceParameterEditorType fromCode (String code) {
		return (editorByCode.get(code));
	}

	public String getCode() {
		return this.code;
	}
}
