/*
 * Describes one queued BLE operation. It holds a type and one target chosen by the constructor
 * used: a payload, a GATT descriptor, or a service and characteristic UUID pair, with the others
 * left null. Progress moves from pending to in progress to done. A clock measures how long the
 * command has waited or run.
 */
package ble.selvito;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class BleCommand {

    private final CommandType commandType;
    private byte[] payload;
    private BluetoothGattDescriptor descriptor;
    private UUID serviceUuid;
    private UUID characteristicUuid;

    private long timestamp;
    private boolean inProgress;
    private boolean done;

    /**
     * Starts the age clock at creation. markInProgress() restarts it.
     */
    private BleCommand(CommandType commandType) {
        this.commandType = commandType;
        this.timestamp = System.currentTimeMillis();
        this.inProgress = false;
        this.done = false;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public enum CommandType {
        COMMAND_TYPE_UNDEFINED,
        COMMAND_TYPE_READ_ALL_PARAMETERS,
        COMMAND_TYPE_ENABLE_READ_ALL_PARAMETERS,
        COMMAND_TYPE_STOP_ALL_PARAMETERS_READING,
        COMMAND_TYPE_SELVITO_COMMAND,
        COMMAND_TYPE_GET_LOG,
        COMMAND_TYPE_READ_FLASH_CHARACTER,
        COMMAND_TYPE_WRITE_TO_SELVITO_COMMANDS,
        COMMAND_TYPE_WRITE_TO_SELVITO_VALUE,
        COMMAND_TYPE_WRITE_DESCRIPTOR,
        COMMAND_TYPE_READ_CHARACTERISTIC,
        COMMAND_TYPE_WRITE_TO_CONTROL_POINT,
        COMMAND_TYPE_WRITE_TO_LOCATION_CONTROL_POINT,
        COMMAND_TYPE_WRITE_TO_TELEMATICS_CONTROL_POINT,
        COMMAND_TYPE_WRITE_TO_PINCODE
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public byte[] getPayload() {
        return payload;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Nothing shown clears done once it is set. inProgress drops back to false.
     */
    public void markDone(boolean result) {
        this.done = true;
        this.inProgress = false;
    }

    public void markInProgress() {
        this.inProgress = true;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Example: created at 1000 ms, marked in progress at 1500 ms and checked at 1800 ms, the age
     * is 300, not 800. It uses wall-clock time, so a change to the system clock shifts the result.
     */
    public long getAgeMillis() {
        return System.currentTimeMillis() - timestamp;
    }


    /**
     * Payload command; the descriptor and both UUIDs stay null.
     */
    public BleCommand(CommandType commandType, byte[] payload) {
        this(commandType);
        this.payload = payload;
    }

    /**
     * Descriptor command; the payload and UUIDs stay null.
     */
    public BleCommand(CommandType commandType, BluetoothGattDescriptor descriptor) {
        this(commandType);
        this.descriptor = descriptor;
    }

    /**
     * The only constructor that sets the UUIDs returned by getServiceUuid and
     * getCharacteristicUuid.
     */
    public BleCommand(CommandType commandType, UUID serviceUuid, UUID characteristicUuid) {
        this(commandType);
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }
}
