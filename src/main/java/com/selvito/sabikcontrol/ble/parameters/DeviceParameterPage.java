package com.selvito.sabikcontrol.ble.parameters;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers match the first digit of the properties page field. fromNumber returns null for any
 * other number.
 */
public enum DeviceParameterPage {

	/** Status page */
	DEVICE_PARAMETER_PAGE_STATUS (1),
	/** Config page */
	DEVICE_PARAMETER_PAGE_CONFIG (2),
	/** Commands page */
	DEVICE_PARAMETER_PAGE_COMMANDS (3),
	/** About page */
	DEVICE_PARAMETER_PAGE_ABOUT (4);
	
	private final int number;
	
	/**
	 * A HashMap is used here rather than a SparseArray, so the lint warning is suppressed.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, DeviceParameterPage> pageByNumber = new HashMap<Integer, DeviceParameterPage>();
	static {
        for (DeviceParameterPage pg : DeviceParameterPage.values()) {
        	pageByNumber.put(pg.getNumber(), pg);
        }
    }
	
	/**
	 * Create an instance of an enum device parameter page
	 * 
	 * @param number
	 */
	DeviceParameterPage (int number) {
		this.number = number;
	}
	
	/**
	 * Get a device parameter page enum from its number
	 *  
	 * @param number
	 * @return DeviceParameterPage enum
	 */
	public static DeviceParameterPage fromNumber (int number) {
		return (pageByNumber.get(number));
	}
	
	/**
	 * Gets the number of device parameter pages
	 * 
	 * @return count
	 */
	public static int count() {
		// Counts distinct numbers, which equals the number of constants only while every number is
		// unique.
		return (pageByNumber.size());
	}
	
	/**
	 * @return page number
	 */
	public int getNumber() {
		return this.number;
	}
}
