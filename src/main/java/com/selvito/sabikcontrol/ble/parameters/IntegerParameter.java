package com.selvito.sabikcontrol.ble.parameters;

public class IntegerParameter extends DeviceParameter {

    public IntegerParameter(DeviceParameters listener, int position) {
        super(listener);
        this.index = position;
    }

	/**
	 * The listener is notified only once name, value and properties are all set.
	 */
	@Override
	public boolean isComplete() {
		return
				name != null &&		// Name must be set
				value != null &&		// Value must be set
				properties != null;	// Properties must be set
	}
	
}
