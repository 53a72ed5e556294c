/*
 * Turns a list of DeviceListDevice entries into list rows, with one layout per supported device
 * type. getView picks the Carmanah or Selvito layout from the device's type. It reuses a recycled
 * row only when that row holds the layout's marker view, then fills the fields from the device.
 * Carmanah rows show name, product, LED colour, flashcode, intensity, mode, an ALC or RFM tick,
 * signal and battery; Selvito rows show only name and signal. The adapter reads the caller's list
 * directly, so each call sees that list's current contents.
 */
package com.selvito.sabikcontrol.main;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ble.device.BleDevice.DeviceType;
import app.device.ParameterLabels;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterType;
import com.selvito.sabikcontrol.view.BleBatteryView;
import com.selvito.sabikcontrol.view.BleSignalView;
import com.selvito.sabikcontrol.view.OutlineTextView;

import java.util.ArrayList;

/**
 * An adapter that shows the devices of the device list.
 */
class DeviceListAdapter extends BaseAdapter {

    /**
     * Maps LED colour codes 0 to 7 to the text colour of the LED label; codes 0, 6 and 7 all draw
     * black.
     */
    private static final SparseIntArray LED_COLORS = new SparseIntArray();

    static {
        LED_COLORS.put(0, Color.BLACK);
        LED_COLORS.put(1, Color.WHITE);
        LED_COLORS.put(2, Color.GREEN);
        LED_COLORS.put(3, Color.RED);
        LED_COLORS.put(4, Color.YELLOW);
        LED_COLORS.put(5, Color.BLUE);
        LED_COLORS.put(6, Color.BLACK);
        LED_COLORS.put(7, Color.BLACK);
    }

    /** The parent activity. */
    private final Activity activity;
    /** The list of devices. */
    private final ArrayList<DeviceListDevice> devices;

    /**
     * Create a device list adapter
     * @param parentActivity the parent activity which contains this view
     * @param deviceList the list of devices to display
     */
    public DeviceListAdapter(Activity parentActivity, ArrayList<DeviceListDevice> deviceList) {
        this.activity = parentActivity;
        // Kept by reference, not copied; count, items and rows follow whatever the caller's list
        // holds when they are asked for.
        this.devices = deviceList;
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // DeviceListDevice.hashCode hashes the upper-cased address, so a device keeps the same id
        // across refreshes regardless of address letter case; the int is widened to long.
        return this.devices.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // get the latest device info
        DeviceListDevice modelDevice = this.devices.get(position);

        // The row layout depends on the device type; for any other type the view passed in is
        // returned unchanged.
        if (modelDevice.getDeviceType().equals(DeviceType.DEVICE_TYPE_CARMANAH)) {
            // check xml layout before using it to make sure it's present
            if(null == convertView || null == convertView.findViewById(R.id.devicelist_device_carmanah)) {
                // A recycled row may come from the other layout, so the marker view id is checked
                // and a fresh row is inflated when it is missing; Carmanah fields are therefore
                // never looked up in a Selvito row.
                convertView = this.activity.getLayoutInflater().inflate(R.layout.view_devicelist_item, null);
            }

            // Local devices leave colour, flashcode and intensity blank and show their RFM state
            // in the ALC row instead.
            boolean rfm = modelDevice.isLocal();
            String stringValue;

            //device name
            TextView textView = convertView.findViewById(R.id.device_name);
            stringValue = this.activity.getString(R.string.label_device_list_name,
                    modelDevice.getDeviceName());
            textView.setText(stringValue);

            //product name
            textView = convertView.findViewById(R.id.device_model);
            stringValue = this.activity.getString(R.string.label_device_list_name,
                    ParameterLabels.getEnumLabel(this.activity,
                            DeviceParameterType.DEVICE_PARAMETER_TYPE_HW_PRODUCT_TABLE,
                            String.valueOf(modelDevice.getProductCode())));
            textView.setText(stringValue);

            //led colour
            OutlineTextView outlinedTextView = convertView.findViewById(R.id.device_led);
            // Unknown colour codes fall back to black through the default argument of
            // SparseIntArray.get.
            outlinedTextView.setTextColor(LED_COLORS.get(modelDevice.getLedColour(), Color.BLACK));
            outlinedTextView.setOutlineColor(Color.BLACK);
            stringValue = rfm ? "" : this.activity.getString(R.string.label_device_list_name,
                    ParameterLabels.getScanColourLabel(this.activity,
                            String.valueOf(modelDevice.getLedColour())));
            outlinedTextView.setText(stringValue);

            //flashcode
            textView = convertView.findViewById(R.id.device_flashcode);
            stringValue = rfm ? "" : this.activity.getString(R.string.label_device_list_flashcode,
                    String.valueOf(modelDevice.getFlashcode()));
            textView.setText(stringValue);

            //intensity
            textView = convertView.findViewById(R.id.device_intensity);
            stringValue = rfm ? "" : this.activity.getString(R.string.label_device_list_intensity,
                    String.valueOf(modelDevice.getEffIntensity()/10)); //the intensity is displayed divided by ten
            textView.setText(stringValue);

            //mode
            textView = convertView.findViewById(R.id.device_mode);
            stringValue = this.activity.getString(R.string.label_device_list_name,
                    ParameterLabels.getScanModeLabel(this.activity,
                            String.valueOf(modelDevice.getMode())));
            textView.setText(stringValue);

            //alc state
            textView = convertView.findViewById(R.id.device_alc);
            // One view shows either RFM or ALC: the label changes, and the end drawable is a tick
            // when the flag is true and a cancel icon otherwise.
            if(rfm) {
                //set text for rfm checkbox
                textView.setText(R.string.label_device_list_rfm);

                //set checkbox based on rfm state
                if (modelDevice.isRfm()) {
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_done_black_24dp, 0);
                } else {
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_cancel_black_24dp, 0);
                }
            }
            else {
                //set text for alc checkbox
                textView.setText(R.string.label_device_list_alc);

                //set checkbox based on alc state

                if (modelDevice.isAlc()) {
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_done_black_24dp, 0);
                } else {
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_cancel_black_24dp, 0);
                }
            }

            //signal strength
            BleSignalView signalImage = (BleSignalView) convertView
                    .findViewById(R.id.device_signal_image);
            // The value is the integer average of up to the last ten signal readings kept by
            // DeviceListDevice.
            signalImage.setImageWithSignalStrength(modelDevice.getSignalStrength());

            //battery strength
            BleBatteryView batteryView = (BleBatteryView) convertView
                    .findViewById(R.id.device_battery_image);
            batteryView.setBatteryLevel(modelDevice.getBatterySoc(), modelDevice.isCharging());
        }
        else if (modelDevice.getDeviceType().equals(DeviceType.DEVICE_TYPE_SELVITO)) {
            // check xml layout before using it to make sure it's present
            if(null == convertView || null == convertView.findViewById(R.id.devicelist_device_selvito)) {
                // Same reuse check as for Carmanah rows, using the Selvito marker view.
                convertView = this.activity.getLayoutInflater().inflate(R.layout.view_devicelist_item_selvito, null);
            }

            String stringValue;
            // The Selvito layout shows only the name and signal strength.
            TextView textView = convertView.findViewById(R.id.device_name);
            stringValue = this.activity.getString(R.string.label_device_list_name,
                    modelDevice.getDeviceName());
            textView.setText(stringValue);

            //signal strength
            BleSignalView signalImage = (BleSignalView) convertView
                    .findViewById(R.id.device_signal_image);
            signalImage.setImageWithSignalStrength(modelDevice.getSignalStrength());
        }

        return convertView;
    }
}
