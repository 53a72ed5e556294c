package com.selvito.sabikcontrol.ble.parameters;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds parameters keyed by integer index, and parameter lists per page. The flash signal and
 * the event log are created on first access.
 */
public class DeviceParameters {
    protected FlashSignalParameter flashSignal = null;
    protected HashMap<DeviceParameterPage, ArrayList<DeviceParameter>> parametersByPage;
    protected HashMap<Integer, IntegerParameter> parametersByIndex;
    protected Context context;
    private ParameterDateParser eventLog = null;
    private boolean ready;

    public DeviceParameters(Context context) {
        this.context = context;
        parametersByIndex = new HashMap<>(1);
        parametersByPage = new HashMap(1);
        // The four known pages start with empty lists, so getParametersForPage never returns null
        // for them. Any other page returns null until addParameter registers it.
        parametersByPage.put(DeviceParameterPage.DEVICE_PARAMETER_PAGE_STATUS, new ArrayList(1));
        parametersByPage.put(DeviceParameterPage.DEVICE_PARAMETER_PAGE_CONFIG, new ArrayList(1));
        parametersByPage.put(DeviceParameterPage.DEVICE_PARAMETER_PAGE_COMMANDS, new ArrayList(1));
        parametersByPage.put(DeviceParameterPage.DEVICE_PARAMETER_PAGE_ABOUT, new ArrayList(1));
    }

    public static int countExtendedInGroup(List<DeviceParameter> parameters, DeviceParameterGroup group) {
        int count = 0;
        for (DeviceParameter p : parameters)
            if (p.getGroup() == group && p.getPropertyClass() == DeviceParameterClass.DEVICE_PARAMETER_CLASS_EXTENDED)
                count++;
        return count;
    }

    public boolean isReady () { return this.ready; }

    public ParameterDateParser getEventLog() {
        if (eventLog == null)
            eventLog = new ParameterDateParser();
        return eventLog;
    }

    public FlashSignalParameter getFlashSignal() {
        if (flashSignal == null)
            flashSignal = new FlashSignalParameter(context, this);
        return flashSignal;
    }

    public IntegerParameter getFlashCharacterParameter() {
        IntegerParameter parameter;
        // HashMap order is unspecified, so if several parameters are flash characters, which one is
        // returned is not fixed.
        Iterator it = parametersByIndex.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            parameter = (IntegerParameter) pair.getValue();
            if (parameter.isFlashCharacter())
                return parameter;
        }
        return null;
    }

    public int getLedMaxIntensity() {
        Iterator it = parametersByIndex.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            IntegerParameter param = (IntegerParameter) pair.getValue();
            // Returns -1 when no parameter has this name or its value is not an integer. A parse
            // failure only logs and keeps scanning.
            if (param.getName().equals("Max intens"))
                try {
                    return Integer.parseInt(param.getValue());
                } catch(NumberFormatException e){
                    Log.e("DeviceParameters", "Failed to parse LED Max intensity: " + e.toString());
                }
        }
        return -1;
    }

    public int getParameterCount () {
        return parametersByIndex.size();
    }

    /**
     * Requesting an unknown index creates and registers a parameter, so getParameterCount grows
     * with every new index asked for.
     */
    public IntegerParameter getParameter(int index) {
        IntegerParameter parameter = parametersByIndex.get(index);
        if (parameter == null) {
            parameter = new IntegerParameter(this, index);
            parametersByIndex.put(index, parameter);
        }
        return parameter;
    }

    public IntegerParameter findParameterByName(String name) {
        for (IntegerParameter parameter : parametersByIndex.values())
            if (parameter.getName().equals(name))
                return parameter;
        return null;
    }

    public List<DeviceParameter> getParametersForPage(DeviceParameterPage page) {
        return this.parametersByPage.get(page);
    }

    public String getPincodeValue() {
        Iterator it = parametersByIndex.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            IntegerParameter param = (IntegerParameter) pair.getValue();
            // Returns the value of the first PIN-code parameter found, or an empty string when
            // there is none.
            if (param.isPincode())
                return param.getValue();
        }
        return "";
    }

    public boolean isPinCodeRequired () {
        Iterator it = parametersByIndex.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            IntegerParameter param = (IntegerParameter) pair.getValue();
            // Defaults to true when the parameter is absent. Any non-zero value means required. A
            // non-integer value throws NumberFormatException out of this method.
            if (param.getName().equals("BLE PIN code req"))
                if (Integer.parseInt(param.getValue()) == 0)
                    return false;
                else
                    return true;
        }
        return true;
    }

    /**
     * The next getEventLog call builds a fresh ParameterDateParser.
     */
    public void resetEventLog() {
        this.eventLog = null;
    }

    public void setReady () {
        this.ready = true;
    }

    protected void addParameter(DeviceParameter parameter) {
        DeviceParameterPage page = parameter.getPage();
        ArrayList pageParams = this.parametersByPage.get(page);
        if (pageParams == null) {
            pageParams = new ArrayList(1);
            this.parametersByPage.put(page, pageParams);
        }

        // Re-adding an equal parameter does not duplicate it.
        if (!pageParams.contains(parameter))
            pageParams.add(parameter);

        // Sorting after every insert keeps each page list in ascending getIndex order.
        Collections.sort(pageParams, new Comparator<DeviceParameter>() {
            @Override
            public int compare(DeviceParameter p1, DeviceParameter p2) {
                return p1.getIndex() - p2.getIndex();
            }
        });
    }
}
