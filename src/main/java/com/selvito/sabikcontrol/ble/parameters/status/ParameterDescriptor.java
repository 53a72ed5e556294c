package com.selvito.sabikcontrol.ble.parameters.status;

import com.selvito.sabikcontrol.ble.parameters.DeviceParameterClass;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterEditorType;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterGroup;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterType;

/**
 * Mutable description of one device parameter, filled through setters.
 */
public class ParameterDescriptor {
    /**
     * type has no default and stays null until setType is called.
     */
    private DeviceParameterEditorType type;
    private int index = 0;
    /**
     * name and description start empty rather than null.
     */
    private String name = "";
    /**
     * page, unit and group start null, and dataType starts UNKNOWN, so readers must allow for a
     * descriptor that was never fully set.
     */
    private DeviceParameterType dataType = DeviceParameterType.DEVICE_PARAMETER_TYPE_UNKNOWN;
    private DeviceParameterPage page = null;
    private DeviceParameterClass unit = null;
    private DeviceParameterGroup group = null;
    /**
     * The range defaults to 0..0 when min and max are never set.
     */
    private double minValue = 0;
    private double maxValue = 0;
    private String description = "";
    private boolean readOnly = false;

    public DeviceParameterEditorType getType() {
        return type;
    }

    public DeviceParameterGroup getGroup() {
        return group;
    }

    public int getIndex() {
        return index;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public String getName() {
        return name;
    }

    public DeviceParameterPage getPage() {
        return page;
    }

    public DeviceParameterClass getUnit() {
        return unit;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public DeviceParameterType getDataType() {
        return dataType;
    }

    public String getDescription() {
        return description;
    }

    public void setType(DeviceParameterEditorType newType) {
        type = newType;
    }

    public void setGroup(DeviceParameterGroup newGroup) {
        group = newGroup;
    }

    public void setIndex(int newIndex) {
        index = newIndex;
    }

    public void setMinValue(double newValue) {
        minValue = newValue;
    }

    public void setMaxValue(double newValue) {
        maxValue = newValue;
    }

    public void setName(String newName) {
        name = newName;
    }

    public void setPage(DeviceParameterPage newPage) {
        page = newPage;
    }

    public void setUnit(DeviceParameterClass newClass) {
        unit = newClass;
    }

    public void setReadOnly(boolean newValue) {
        readOnly = newValue;
    }

    public void setDataType(DeviceParameterType newDataType) {
        dataType = newDataType;
    }

    public void setDescription(String newDescription) {
        description = newDescription;
    }
}
