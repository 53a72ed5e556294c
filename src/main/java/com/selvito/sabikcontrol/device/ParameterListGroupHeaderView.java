/*
 * A RelativeLayout that carries the DeviceParameterGroup it heads, which stays null until
 * setParameterGroup is called. Its only constructor takes an AttributeSet, the form LayoutInflater
 * uses when building the view from XML.
 */
package com.selvito.sabikcontrol.device;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.selvito.sabikcontrol.ble.parameters.DeviceParameterGroup;

public class ParameterListGroupHeaderView extends RelativeLayout {
    private DeviceParameterGroup parameterGroup = null;

    public ParameterListGroupHeaderView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceParameterGroup getParameterGroup() {
        return parameterGroup;
    }

    public void setParameterGroup(DeviceParameterGroup newGroup) {
        parameterGroup = newGroup;
    }
}
