/*
 * Holds one device setting or reading that is built up from separate name, value and
 * property-string setters, and hands itself to the DeviceParameters listener once the subclass's
 * isComplete check passes. parseProperties splits the property string into type, unit, range,
 * page, group and class. The stored value and range stay in the unit they arrive in. The getters
 * and localizeValue convert to and from the display unit through the shared UnitsSettings and
 * UnitConverter singletons whenever the unit system isn't Metric and the unit has a conversion.
 */
package com.selvito.sabikcontrol.ble.parameters;

import android.util.Log;

import app.device.ParameterLabels;
import app.device.UnitConverter;
import app.device.UnitsSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;

import static app.device.UnitsSettings.UnitSystem.Metric;
import static com.selvito.sabikcontrol.ble.parameters.DeviceParameterEditorType.DEVICE_PARAMETER_EDITOR_TYPE_DEFAULT;
import static com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage.DEVICE_PARAMETER_PAGE_CONFIG;
import static com.selvito.sabikcontrol.ble.parameters.DeviceParameterType.DEVICE_PARAMETER_FLASH_CHARACTER;
import static com.selvito.sabikcontrol.ble.parameters.DeviceParameterType.DEVICE_PARAMETER_TYPE_COMMAND;
import static com.selvito.sabikcontrol.ble.parameters.DeviceParameterType.DEVICE_PARAMETER_TYPE_INTEGER;
import static com.selvito.sabikcontrol.ble.parameters.DeviceParameterType.DEVICE_PARAMETER_TYPE_LONG_FLOAT;
import static com.selvito.sabikcontrol.ble.parameters.DeviceParameterType.DEVICE_PARAMETER_TYPE_PINCODE;
import static com.selvito.sabikcontrol.ble.parameters.DeviceParameterType.DEVICE_PARAMETER_TYPE_SHORT_FLOAT;
import static com.selvito.sabikcontrol.ble.parameters.DeviceParameterType.DEVICE_PARAMETER_TYPE_UNKNOWN;

/*
 * Data model for the individual parameters
 */
public abstract class DeviceParameter {

	/**
	 * Position of the parameter, assigned by subclass constructors.
	 */
	protected int index;
	protected String name;
	private DeviceParameterType type;
	private DeviceParameterEditorType editorType;
	private DeviceParameterPage page;
	private DeviceParameterClass propertyClass;
	private DeviceParameterGroup group;
	private boolean readOnly;
	private String unit;
	/**
	 * Trimmed by setValue and kept in the stored unit; getValue converts it on each read.
	 */
	protected String value;
	/**
	 * These default to 0 and Float.MAX_VALUE until the property string supplies numbers, and are
	 * held unconverted so that each getter converts on demand.
	 */
	private float minValue, maxValue;

	protected String properties;
	/**
	 * Receives addParameter each time a name, value or properties setter runs while isComplete
	 * holds, so the same object can be added more than once.
	 */
	private DeviceParameters listener;

	private UnitsSettings unitSystem;
	private UnitConverter unitConverter;

	private static final String TAG = "DeviceParameter";


	public DeviceParameter(DeviceParameters listener) {
		this.listener = listener;
		this.type = DEVICE_PARAMETER_TYPE_UNKNOWN;
		this.minValue = 0;
		this.maxValue = Float.MAX_VALUE;
		this.readOnly = false;
		this.editorType = DEVICE_PARAMETER_EDITOR_TYPE_DEFAULT;

		this.unitSystem = UnitsSettings.getInstance();
		this.unitConverter = UnitConverter.getInstance();
	}
	

	/**
	 * Builds the BigDecimal from Float.toString, so rounding acts on the float's shortest decimal
	 * form rather than its binary expansion; for example 2.345f at scale 2 rounds HALF_UP to 2.35.
	 */
	private static BigDecimal roundToScale(float value, int scale) {
		return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP);
	}
	

	/**
	 * Scale is 1 for short floats, 2 for long floats and 0 for every other type, so an integer
	 * range bound of 99.6 becomes 100.0.
	 */
	private float roundFloat(float value) {
		int scale = 0;
		if (this.type == DEVICE_PARAMETER_TYPE_SHORT_FLOAT) {
			scale = 1;
		}
		else if (this.type == DEVICE_PARAMETER_TYPE_LONG_FLOAT) {
			scale = 2;
		}
		BigDecimal bd = roundToScale(value, scale);
		return (bd.floatValue());
	}
	
	/**
	 * Unlike roundFloat, non-float types go through intValue and print with no decimal point, so
	 * 7.5 gives "8". A short float 7.25 gives "7.3", and a long float 7 gives "7.00" through
	 * toPlainString.
	 */
	private String formatFloat(float value) {
		int scale = 0;
		if (this.type == DEVICE_PARAMETER_TYPE_SHORT_FLOAT) {
			scale = 1;
		}
		else if (this.type == DEVICE_PARAMETER_TYPE_LONG_FLOAT) {
			scale = 2;
		}
		else {
			return (Integer.toString(roundToScale(value, 0).intValue()));
		}
		BigDecimal bd = roundToScale(value, scale);
		
		return (bd.toPlainString());
	}
	
	/**
	 * Converts a stored range bound to the display unit, then rounds it to the type's scale.
	 */
	private float convertFloatForUnit(float value) {
        UnitConverter unitConv = UnitConverter.getInstance();
        value = unitConv.convertToDisplay(value, this.unit);
        return (roundFloat(value));
    }
	
	/**
	 * Parses the stored text and converts it in one UnitConverter call, then formats the result by
	 * type.
	 */
	private String convertStringForUnit(String value) {
        UnitConverter unitConv = UnitConverter.getInstance();
        
        float floatValue = unitConv.parseAndConvert(value, this.unit);
        return (formatFloat(floatValue));
    }

	public void setPropertyClass (DeviceParameterClass propertyClass) {
		this.propertyClass = propertyClass;
	}
	
	public void setEditorType (DeviceParameterEditorType editorType) {
		this.editorType = editorType;
	}
	
	public void setPage (DeviceParameterPage page) {
		this.page = page;
	}
	
	public void setMaxValue (float maxValue) {
		this.maxValue = maxValue;
	}
	
	public void setMinValue (float minValue) {
		this.minValue = minValue;
	}
	
	public void setName (String name) {
		this.name = name;
        notifyIfValid();
	}
	
	public void setGroup (DeviceParameterGroup group) {
		this.group = group;
	}
	
	public void setType (DeviceParameterType type) {
		this.type = type;
	}
	
	public void setReadOnly (boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public void setUnit (String unit) {
		this.unit = unit;
	}
	
	/**
	 * Parses before notifying, so the listener already sees the type, unit and range filled in.
	 */
	public void setProperties (String properties) {
		this.properties = properties;
		parseProperties ();
        notifyIfValid();
	}
	
	/**
	 * A null argument throws NullPointerException from trim before anything is stored.
	 */
	public void setValue (String value) {
		this.value = value.trim();
        notifyIfValid();
	}

    /**
     * Adds the parameter without checking isComplete.
     */
    public void notifyListener() {
       listener.addParameter(this);
    }
	

    // Called by the name, properties and value setters.
	// Required parameters may be set in any order so notify listener
    // whenever all objects required are non-null.
    protected void notifyIfValid() {
        if (isComplete()) {
           listener.addParameter(this);
        }
    }

    protected abstract boolean isComplete();

    /**
     * Compares against the display-unit bounds from the getters, so the tested value must be in
     * the display unit as well.
     */
    protected boolean isInRange(float value) {
		return (value >= getMinValue() && value <= getMaxValue());
	}

	/**
	 * Reverse of getValue: turns text typed in the display unit back into the stored unit and
	 * formats it to the type's scale. Under Metric, or when the unit has no conversion, the text
	 * is returned as typed.
	 */
	public String localizeValue(String uiValue) {

		if (unitSystem.getUnits() == Metric || !unitConverter.hasConversion(unit)) {
			return (uiValue);
		}

        float value = unitConverter.parseAndConvertBack(uiValue, this.unit);
		return (formatFloat(value));

	}

	public DeviceParameterClass getPropertyClass() {
		return this.propertyClass;
	}

	public DeviceParameterEditorType getEditorType() {
		return this.editorType;
	}
	
	public DeviceParameterGroup getGroup() {
		return this.group;
	}

    public int getIndex() {
        return this.index;
    }
	
	/**
	 * Returns the stored bound as is under Metric or when the unit has no conversion; otherwise it
	 * is converted and rounded by roundFloat.
	 */
	public float getMaxValue () {
		if (unitSystem.getUnits() == Metric || !unitConverter.hasConversion(unit)) {
			return (this.maxValue);
		}
		return (convertFloatForUnit(this.maxValue));
	}
	
	public float getMinValue () {
		if (unitSystem.getUnits() == Metric || !unitConverter.hasConversion(unit)) {
			return (this.minValue);
		}
		return (convertFloatForUnit(this.minValue));
	}
	
	public String getName() {
		return this.name;
	}

	public DeviceParameterPage getPage( ) {
		return this.page;
	}
	
	public DeviceParameterType getType() {
		return this.type;
	}
	
	/**
	 * Swaps in the paired unit whenever the system isn't Metric, without the hasConversion check
	 * that the value getters make.
	 */
	public String getUnit() {
		if (unitSystem.getUnits() != Metric) {
			return (UnitConverter.getInstance().getPairedUnit(this.unit));
		}
		return (this.unit);
	}
	
	public String getValue() {
		if (unitSystem.getUnits() == Metric || !unitConverter.hasConversion(unit)) {
            return (this.value);
        }
		return (convertStringForUnit(this.value));
	}
	
	public boolean hasUnit () {
		return (this.unit != null);
	}

	public boolean isCommand() {
		return (this.type == DEVICE_PARAMETER_TYPE_COMMAND);
	}

	public boolean isDeviceName() {
		// The name must already be set; a null name throws NullPointerException here.
		return (this.name.equals("deviceName") || this.name.equals("BLE device name"));
	}

	public boolean isConfigurable() {
	    return (this.page == DEVICE_PARAMETER_PAGE_CONFIG && !this.readOnly);
    }

	public boolean hasChoices () {
		return (DeviceParameterType.hasChoices (this.type));
	}
	
	public boolean isFlashCharacter () { 
		return (this.type == DEVICE_PARAMETER_FLASH_CHARACTER);
	}
	
	public boolean isPincode () { 
		return (this.type == DEVICE_PARAMETER_TYPE_PINCODE);
	}
	
	/**
	 * The type test comes first, so a pincode-typed parameter returns true without reading the
	 * name; any other type needs a non-null name.
	 */
	public boolean isPincodeEnabled () {
		return (
				this.type == DEVICE_PARAMETER_TYPE_PINCODE || 
				this.name.equals ("pincodeEnabled") || 
				this.name.equals ("BLE PIN code req")
					);
	}
	
	public boolean isReadOnly () {
		return (this.readOnly);
	}
	
	
	/**
	 * Only the integer type and the two float types are checked. Text that doesn't parse, such as
	 * "12.5" for an integer type, returns false, and every other type accepts any value.
	 */
	public boolean isValidValue(String value) {
		
		// Validate against min/max if required
		
		if (this.type == DEVICE_PARAMETER_TYPE_INTEGER) {
			try {
				int intValue = Integer.parseInt(value);
				return (isInRange (intValue));
			}
			catch (NumberFormatException e) {
				return (false);
			}
		}
		else if (
				this.type == DEVICE_PARAMETER_TYPE_SHORT_FLOAT ||
				this.type == DEVICE_PARAMETER_TYPE_LONG_FLOAT 
				) {
			try {
				float floatValue = Float.parseFloat(value);
				return (isInRange (floatValue));
			}
			catch (NumberFormatException e) {
				return (false);
			}
		}
		
		return (true);
		
	}
	
	/**
	 * Expects five ';'-separated tokens: type code, unit, min, max, and a page/group/class token.
	 * A wrong count only logs a warning, and fewer than five tokens then throws
	 * ArrayIndexOutOfBoundsException at the first missing index. String.split drops trailing empty
	 * tokens, so "I;V;;;" yields only two.
	 */
	protected void parseProperties () {
		String[] tokens;
		
		tokens = this.properties.split(";");
		
		if (tokens.length != 5) {
			Log.w(TAG, "Property count does not match (" + tokens.length + ")");
			Log.w(TAG, "mPropertiesString (" + this.properties + ")");
		}
		
		String token;
		
		// type
		token = tokens[0];
		// An empty or single-space token leaves the field unchanged, for example at the default
		// UNKNOWN type. An unrecognized code sets the type to null, because fromCode returns the
		// map's null.
		if (token.length() > 0 && !token.equalsIgnoreCase(" ")) {
			this.type = DeviceParameterType.fromCode(token);
		}
		
		// unit
		token = tokens[1];
		if (token.length() > 0 && !token.equalsIgnoreCase(" ")) {
			this.unit = token;
		}
		
		// minimum value
		token = tokens[2];
		if (token.length() > 0 && !token.equalsIgnoreCase(" ")) {
			// A non-numeric bound is ignored, and the previous value stays.
			if (ParameterLabels.isNumeric(token)) {
				this.minValue = Float.parseFloat(token);
			}
		}
		
		// maximum value
		token = tokens[3];
		if (token.length() > 0 && !token.equalsIgnoreCase(" ")) {
			if (ParameterLabels.isNumeric(token)) {
				this.maxValue = Float.parseFloat(token);
			}
		}
		
		// page
		token = tokens [4];
		// For the token "2BB", the first digit 2 gives the config page, "2B" gives the
		// charger-settings group and "B" gives the basic class. A non-digit first character throws
		// NumberFormatException.
		if (token.length() > 0) {
			this.page = DeviceParameterPage.fromNumber(Integer.parseInt(token.substring(0,1)));
		}
		
		// group
		if (token.length() > 1) {
			this.group = DeviceParameterGroup.fromCode(token.substring(0, 2));
		}
		
		// property class
		if (token.length() > 2) {
			this.propertyClass = DeviceParameterClass.fromCode(token.substring(2, 3));
		}
	}
	
}
