/*
 * Exposes the current BleDevice; DeviceActivity implements it by returning the device it created.
 */
package com.selvito.sabikcontrol.device;

import app.ble.device.BleDevice;

interface DeviceProvider {
    BleDevice getDevice();
}
