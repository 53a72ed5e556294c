package com.selvito.sabikcontrol.main;

import app.ble.device.BleDevice.DeviceType;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Representation of a device in the device list.
 */
public class DeviceListDevice {

    /** The address of the device. */
    private String deviceAddress;

    /** The friendly name of the device. */
    private String deviceName;

    /** Signal strength history of the device. */
    private SignalAverage signalHistory = new SignalAverage();

    /** The last time that this device was recorded. */
    private long lastSeen;

    /** The device type of this device */
    private DeviceType deviceType;

    /** The switch state of this device */
    private boolean switchOn;

    /** The product name code of the device. */
    private int productCode;
    /** The LED colour code of the device. */
    private int ledColour;
    /** Battery state of charge. */
    private int batterySoc;
    /** Flashcode number. */
    private int flashcode;
    /** Effective intensity; displayed divided by ten. */
    private int effIntensity;
    /** Light mode code. */
    private boolean charging;
    /** RFM state of the device. */
    private boolean rfm;
    /** True when the device is a local RFM device. */
    private boolean local;
    /** Auto light control state. */
    private boolean alc;
    /** Light mode code. */
    private int mode;

    /**
     * Create a new instance of this class for a given device.
     *
     * @param deviceAddress the device's address.
     */
    public DeviceListDevice(String deviceAddress) {
        // lastSeen starts at construction, so a new device counts as fresh for 15 seconds even
        // before any signal sample arrives.
        this.deviceAddress = deviceAddress;
        updateLastSeen();
    }

    /**
     * Update the last seen time to now.
     */
    private void updateLastSeen() {
        lastSeen = System.currentTimeMillis();
    }

    public void setProductCode(int productCode) {
        this.productCode = productCode;
    }

    public void setRfm(boolean rfm) {
        this.rfm = rfm;
    }

    public void setSwitchOn(boolean on) {
        switchOn = on;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public int getBatterySoc() {
        return this.batterySoc;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getSignalStrength() {
        return signalHistory.getAverageSignal();
    }

    public DeviceType getDeviceType() {return this.deviceType;}

    public int getEffIntensity() {
        return this.effIntensity;
    }

    public int getFlashcode() {
        return this.flashcode;
    }

    public int getLedColour() {
        return this.ledColour;
    }

    public int getMode() {
        return this.mode;
    }

    public int getProductCode() {
        return this.productCode;
    }

    public boolean isAlc() {
        return this.alc;
    }

    public boolean isCharging() {
        return this.charging;
    }

    /**
     * Returns if this device has been stale for an unacceptable period of time.
     * An acceptable period of time is 15 seconds.
     *
     * @return true if this device is stale.
     */
    public boolean isStale() {
        // Stale means more than 15000 ms since construction or the last addSignalStrength call.
        // The other setters do not refresh lastSeen.
        return (System.currentTimeMillis() - lastSeen) > 15000;
    }

    public boolean isRfm() {return this.rfm;}

    public boolean isLocal() {return this.local;}

    public void setAlc(boolean alc) {
        this.alc = alc;
    }

    public void setBatterySoc(int batterySoc) {
        this.batterySoc = batterySoc;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    /**
     * Only a new signal sample marks the device as seen.
     */
    public void addSignalStrength(int signalStrength) {
        signalHistory.add(signalStrength);
        updateLastSeen();
    }

    @Override
    public String toString() {
        return "DeviceListDevice{" +
                "mDeviceAddress='" + deviceAddress + '\'' +
                ", mDeviceName='" + deviceName + '\'' +
                ", mDeviceSignalStrength=" + signalHistory.getAverageSignal() +
                ", mLastSeen=" + lastSeen +
                ", deviceType=" + deviceType +
                ", mSwitch=" + switchOn +
                ", mProductName=" + productCode +
                ", mLedColour=" + ledColour +
                ", mBatterySoc=" + batterySoc +
                ", mFlashcode=" + flashcode +
                ", mEffIntensity=" + effIntensity +
                ", mMode=" + mode +
                ", mCharging=" + charging +
                '}';
    }

    public void setDeviceType(DeviceType devicetype) {
        this.deviceType = devicetype;
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = false;

        if (other != null && other instanceof DeviceListDevice) {

            // Addresses whose letters differ only in case compare equal.
            equal = this.deviceAddress.equalsIgnoreCase(
                    ((DeviceListDevice) other).deviceAddress);
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Equal devices (addresses equal ignoring case) hash alike.
        return deviceAddress.toUpperCase(Locale.ROOT).hashCode();
    }

    public void setEffIntensity(int effIntensity) {
        this.effIntensity = effIntensity;
    }

    public void setFlashcode(int flashcode) {
        this.flashcode = flashcode;
    }

    public void setLocal(boolean local) {this.local = local;}

    public void setLedColour(int ledColour) {
        this.ledColour = ledColour;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * A special type of list for storing signal strength values which keeps track of a fixed number
     * of values.
     */
    private class BoundedList<K> extends ArrayList<K> {

        /** The maximum number of values to keep. */
        private int maxSize;

        /**
         * Create a new bounded list.
         *
         * @param size the number of values to keep.
         */
        public BoundedList(int size) {
            maxSize = size;
        }

        @Override
        public boolean add(K k) {
            boolean result = super.add(k);

            if (size() > maxSize) {
                // Drops the oldest entries from the front, e.g. with maxSize 10, the eleventh add
                // removes index 0.
                removeRange(0, size() - maxSize);
            }

            return result;
        }
    }

    /**
     * A bounded list that stores signal strength values and provides a method to determine
     * the average signal strength of the stored values.
     */
    private class SignalAverage extends BoundedList<Integer> {

        /**
         * Create a new signal strength list to store up to ten values.
         */
        public SignalAverage() {
            super(10); // keep track of 10 previous values
        }

        /**
         * Get the average signal strength of all stored values.
         *
         * @return the average signal strength.
         */
        public int getAverageSignal() {
            // The mean is truncated toward zero by intValue, e.g. -61 and -62 give -61.5, which
            // becomes -61. With no samples, 0/0.0 is NaN and intValue returns 0.
            int size = size();
            int sum = 0;

            for (int i = 0; i < size; i++) {
                sum += this.get(i);
            }

            return Double.valueOf(Double.valueOf(sum)
                    / Double.valueOf(size)).intValue();
        }
    }
}
