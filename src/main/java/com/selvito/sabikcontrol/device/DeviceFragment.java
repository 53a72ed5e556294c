package com.selvito.sabikcontrol.device;

import android.app.Activity;
import android.app.Fragment;

import ble.selvito.DeviceListener;
import app.ble.device.BleDevice;
import app.device.UnitsListener;
import app.device.UnitsSettings;

import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;

/**
 * All fragments in this activity should extend this fragment.
 */
public abstract class DeviceFragment extends Fragment implements DeviceListener, UnitsListener {

    /** The device this fragment will display. */
    BleDevice device;

    /** The parameter page this fragment shows. May be null. */
    DeviceParameterPage devicePage;

    /**
     * Set the parameter page to show
     * @param page the page to show
     */
    void setDevicePage(DeviceParameterPage page) {
        this.devicePage = page;
    }

    /**
     * Registers this fragment as listener of the device and of the unit settings.
     * @param activity activity that implements the fragment data provider interface
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement DeviceProvider. If it does not, the cast failure is
        // rethrown with a message naming the activity.
        try {
            this.device = ((DeviceProvider) activity).getDevice();
            // Registered on every attach. onDetach removes this listener and the units listener,
            // so both registrations stay paired.
            this.device.addListener(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DeviceFragmentDataProvider");
        }
        UnitsSettings.getInstance().addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.device.removeListener(this);
        UnitsSettings.getInstance().removeListener(this);
    }

    @Override
    public void onUnitsChanged(UnitsSettings.UnitSystem unitSystem) {
        // Any unit system change triggers a refresh. The base implementation does nothing, so
        // subclasses that show units must override refreshDeviceData.
        this.refreshDeviceData();
    }

    /**
     * Subclasses should implement this method to refresh all necessary
     * data that comes from the device. It is called when the units change.
     */
    protected void refreshDeviceData() {
    }
}
