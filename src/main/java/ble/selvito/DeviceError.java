/*
 * Error codes a device reports; GattCallback raises one when discovery fails to start.
 */
package ble.selvito;

public enum DeviceError {
    DEVICE_ERROR_STARTING_DISCOVERY,
    DEVICE_ERROR_DISCOVERY_FAILED,
    DEVICE_ERROR_WRITE_FAILED,
    DEVICE_ERROR_COMMAND_FAILED
}
