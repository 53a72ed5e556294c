/*
 * Holds the metadata for one device parameter: its position, name, data type, page, class, group,
 * numeric range, unit, editor type and whether it may be edited. It is a plain mutable bean with
 * one getter and one setter per field and no validation, so a descriptor is filled in field by
 * field after construction.
 */
package com.selvito.sabikcontrol.ble.parameters.status;

import com.selvito.sabikcontrol.ble.parameters.DeviceParameterClass;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterEditorType;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterGroup;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterType;

public class ParameterDescriptor {
    /**
     * editorType has no default and stays null until setEditorType is called.
     */
    private DeviceParameterEditorType editorType;
    /**
     * index defaults to 0, so this field alone cannot tell an unset descriptor from one placed at
     * the first position.
     */
    private int index = 0;
    /**
     * name and unit start empty rather than null.
     */
    private String name = "";
    /**
     * page, propertyClass and group start null, and dataType starts UNKNOWN, so readers must allow
     * for a descriptor that was never fully set.
     */
    private DeviceParameterType dataType = DeviceParameterType.DEVICE_PARAMETER_TYPE_UNKNOWN;
    private DeviceParameterPage page = null;
    private DeviceParameterClass propertyClass = null;
    private DeviceParameterGroup group = null;
    /**
     * minValue and maxValue both start at 0, giving a zero-width range until they are set; the
     * setters accept any pair, including a minimum above the maximum.
     */
    private double minValue = 0;
    private double maxValue = 0;
    private String unit = "";
    /**
     * readOnly defaults to false, so a descriptor counts as editable unless setReadOnly(true) is
     * called.
     */
    private boolean readOnly = false;

    public DeviceParameterEditorType getEditorType() {
        return editorType;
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

    public DeviceParameterClass getPropertyClass() {
        return propertyClass;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public DeviceParameterType getDataType() {
        return dataType;
    }

    public String getUnit() {
        return unit;
    }

    public void setEditorType(DeviceParameterEditorType newType) {
        editorType = newType;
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

    /**
     * Stores the argument as given: passing null replaces the empty-string default with null, and
     * setUnit behaves the same way.
     */
    public void setName(String newName) {
        name = newName;
    }

    public void setPage(DeviceParameterPage newPage) {
        page = newPage;
    }

    public void setPropertyClass(DeviceParameterClass newClass) {
        propertyClass = newClass;
    }

    public void setReadOnly(boolean newValue) {
        readOnly = newValue;
    }

    public void setDataType(DeviceParameterType newDataType) {
        dataType = newDataType;
    }

    public void setUnit(String newUnit) {
        unit = newUnit;
    }
}
