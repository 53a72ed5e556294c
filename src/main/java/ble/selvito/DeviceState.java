/*
 * Device connection states; GattCallback sets DISCONNECTED once no retry follows.
 */
package ble.selvito;

public enum DeviceState {
    DEVICE_STATE_UNDEFINED,
    DEVICE_STATE_DISCONNECTED,
	DEVICE_STATE_CONNECTING,
	DEVICE_STATE_READING,
	DEVICE_STATE_CONNECTED
}
