package app.ble.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import common.version.FirmwareVersion;

import ble.selvito.BleCommand;
import ble.selvito.DeviceError;
import ble.selvito.DeviceListener;
import ble.selvito.DeviceState;

import app.device.BleUuids;
import app.device.ByteUtils;
import app.device.DateUtils;

import com.selvito.sabikcontrol.ble.parameters.DeviceParameters;
import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.IntegerParameter;
import com.selvito.sabikcontrol.ble.parameters.status.LanternParameterHandler;
import com.selvito.sabikcontrol.ble.parameters.status.ParameterDescriptor;
import com.selvito.sabikcontrol.ble.parameters.status.ResultCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LanternDevice extends BleDevice {

    private static final String TAG = "LanternDevice";

    /**
     * These pairs list the initial reads still outstanding. Each entry is removed when its read
     * callback arrives.
     */
    private ArrayList<Pair<UUID,UUID>> pendingReads = new ArrayList<>(1);
    private boolean hasTelematicsService = false;
    /**
     * This holds a LANTERN_SETTINGS value read from a legacy device before its firmware version
     * was known. It is cleared once replayed.
     */
    private byte[] deferredSettingsValue = null;

    private FirmwareVersion firmwareVersion = null;

    /**
     * Field initializers run after the superclass constructor returns, so this compares whatever
     * productCode holds once BleDevice's constructor has finished. It is not recomputed if
     * productCode changes later.
     */
    public boolean isLegacyType = productCode == 32;
    public boolean supportsNewProtocol = false;  // True if firmware version is >= 1.4.0

    protected LanternParameterHandler parameterManager;

    // Product codes for which supportsReset() returns false
    private List<Integer> resetUnsupportedProductCodes = new ArrayList<>(
            Arrays.asList(0x02, 0x03, 0x04, 0x05, 0x82, 0x83, 0x84));

    public LanternDevice(Context context, String address, int productCode) {
        super(context, address, DeviceType.DEVICE_TYPE_CARMANAH, productCode);
        parameterManager = new LanternParameterHandler(context, this);
    }
    /**
     * Concatenates byte arrays
     */
    private byte[] concatBytes(byte[] firstArray, byte[] secondArray) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] outputArray = null;
        try {
            outputStream.write(firstArray);
            outputStream.write(secondArray);
            outputArray = outputStream.toByteArray();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputArray;
    }

    /**
     * Create a command: the command id byte followed by the payload bytes
     */
    private byte[] buildCommand(int command, byte[] payload) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] outputArray = null;
        byte commandByte = (byte) command;
        try {
            outputStream.write(commandByte);
            outputStream.write(payload);
            outputArray = outputStream.toByteArray();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputArray;
    }
    /**
     * Create a command: the command id byte followed by the payload header and payload data bytes
     */
    private byte[] buildCommandWithPayload(int command, byte[] payloadHeader, byte[] payloadData) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] outputArray = null;
        byte commandByte = (byte) command;
        try {
            outputStream.write(commandByte);
            outputStream.write(payloadHeader);
            outputStream.write(payloadData);
            outputArray = outputStream.toByteArray();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputArray;
    }

    /**
     * Test to determine whether we recognize a characteristic that we want to enable Notifications
     * for generally
     */
    private static boolean isKnownCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID characteristicUuid = characteristic.getUuid();
        return (characteristicUuid.equals(BleUuids.LANTERN_STATUS) ||
                characteristicUuid.equals(BleUuids.LANTERN_SETTINGS) ||
                characteristicUuid.equals(BleUuids.CONTROL_POINT) ||
                characteristicUuid.equals(BleUuids.LOCATION_CONTROL_POINT) ||
                characteristicUuid.equals(BleUuids.LANTERN_EVENTS) ||
                characteristicUuid.equals(BleUuids.TELEMATICS_SETTINGS) ||
                characteristicUuid.equals(BleUuids.TELEMATICS_STATUS) ||
                characteristicUuid.equals(BleUuids.TELEMATICS_REPORT) ||
                characteristicUuid.equals(BleUuids.TELEMATICS_CONTROL_POINT)
        );
    }

    /**
     * Register a read request in the command queue and add the characteristic UUID to the list of
     * expected reads
     * @param serviceId     UUID of the associated service to be read
     * @param uuid          UUID of characteristic to be read
     */
    private void addReadCommand(UUID serviceId, UUID uuid) {
        // Every read queued here must be answered in onCharacteristicRead before the device
        // reports ready.
        pendingReads.add(new Pair<> (serviceId, uuid));
        commandQueue.add(new BleCommand(BleCommand.CommandType.COMMAND_TYPE_READ_CHARACTERISTIC,
                serviceId, uuid));
    }

    /**
     * When connection succeeds, queue up all characteristic read requests required to initialize
     * properly
     */
    private void queueInitialReads() {
        UUID vsc = BleUuids.LANTERN_SERVICE;
        addReadCommand(vsc, BleUuids.LANTERN_STATUS);
        addReadCommand(vsc, BleUuids.LANTERN_EVENTS);
        addReadCommand(vsc, BleUuids.LANTERN_SETTINGS);
        addReadCommand(vsc, BleUuids.LANTERN_INFO);
        addReadCommand(vsc, BleUuids.TERTIARY_SETTINGS);
        addReadCommand(vsc, BleUuids.LANTERN_STATISTICS);

        UUID dis = BleUuids.DEVICE_INFO_SERVICE;
        addReadCommand(dis, BleUuids.MANUFACTURER_NAME);
        addReadCommand(dis, BleUuids.MODEL_NUMBER);
        addReadCommand(dis, BleUuids.HARDWARE_REVISION);
        addReadCommand(dis, BleUuids.FIRMWARE_REVISION);
        addReadCommand(dis, BleUuids.SOFTWARE_REVISION);

        addReadCommand(BleUuids.LOCATION_SERVICE, BleUuids.LOCATION_DATA);

        if (hasTelematicsService) {
            UUID telematicsService = BleUuids.TELEMATICS_SERVICE;
            addReadCommand(telematicsService, BleUuids.TELEMATICS_SETTINGS);
            addReadCommand(telematicsService, BleUuids.TELEMATICS_STATUS);
            addReadCommand(telematicsService, BleUuids.TELEMATICS_REPORT);
        }

        if (!isLegacyType) {
            // These reads and the time sync happen only on non-legacy devices. The time write is
            // added after all the initial reads.
            addReadCommand(vsc, BleUuids.EXTENDED_STATUS);
            addReadCommand(vsc, BleUuids.PRIMARY_SETTINGS);
            addReadCommand(vsc, BleUuids.SECONDARY_SETTINGS);
            addReadCommand(dis, BleUuids.SERIAL_NUMBER);
            // Update the time on the lantern when we connect.
            writeUtcDateTime(0x0F, null);

        }
    }

    /**
     * Return 'true' if the read request was started, 'false' if not
     * @param serviceId     Expected service UUID
     * @param uuid          Expected characteristic UUID
     */
    private boolean readCharacteristicByUuid(UUID serviceId, UUID uuid) {
        boolean result = false;
        BluetoothGattService service = gatt.getService(serviceId);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                // Both a missing characteristic and one without PROPERTY_READ leave result false.
                // Only the missing case is logged.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ)
                        == BluetoothGattCharacteristic.PROPERTY_READ) {
                    result = gatt.readCharacteristic(characteristic);
                }
            } else {
                Log.e(TAG, "readCharacteristic() - Characteristic is null! "
                        + serviceId + " - " + uuid);
            }
        } else {
            Log.e(TAG, "readCharacteristic() - Service is null! " + serviceId + " : " +
                    uuid);
        }
        return result;
    }

    /**
     * Schedules a read for the primary settings
     */
    private void queueReadPrimary() {
        commandQueue.add(new BleCommand(BleCommand.CommandType.COMMAND_TYPE_READ_CHARACTERISTIC,
                BleUuids.LANTERN_SERVICE, BleUuids.PRIMARY_SETTINGS));
    }

    /**
     * Helper function to write date/time to the device. If no string is passed in,
     * the date/time is pulled from the OS.
     */
    private void writeUtcDateTime(int commandId, String dateTimeText) {
        byte[] payload;
        try {
            Date currentDate;
            if (dateTimeText != null) {
                // A null dateTimeText uses the phone's current time. If dateTimeText cannot be
                // parsed, the ParseException is printed and nothing is queued.
                currentDate = DateUtils.createDateFormat().parse(dateTimeText);
            } else {
                currentDate = Calendar.getInstance().getTime();
            }
            // The device receives the time as epoch seconds in four bytes.
            payload = ByteUtils.uInt32ToBytes(DateUtils.toEpochSeconds(currentDate));

            byte[] command = buildCommand(commandId, payload);
            BleCommand bleCommand = new BleCommand(BleCommand.CommandType.
                    COMMAND_TYPE_WRITE_TO_CONTROL_POINT,
                    command);
            commandQueue.add(bleCommand);
            parameterManager.setLastSendBytes(command);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic helper function for writing to location control point
     */
    private void writeLocationControl(int commandId, byte[] payload) {
        byte[] command = buildCommand(commandId, payload);
        BleCommand bleCommand = new BleCommand(BleCommand.CommandType.
                COMMAND_TYPE_WRITE_TO_LOCATION_CONTROL_POINT,
                command);
        commandQueue.add(bleCommand);
        parameterManager.setLastSendBytes(command);
    }

    private void writeLocationCoordinates(int commandId, byte[] lat, byte[] lon) {
        byte[] command = buildCommandWithPayload(commandId, lat, lon);
        BleCommand bleCommand = new BleCommand(BleCommand.CommandType.
                COMMAND_TYPE_WRITE_TO_LOCATION_CONTROL_POINT,
                command);
        commandQueue.add(bleCommand);
        parameterManager.setLastSendBytes(command);
    }

    /**
     * Generic helper function for writing to telematics control point
     */
    private void writeTelematicsCommand(int commandId, byte[] payload) {
        byte[] command = buildCommand(commandId, payload);
        BleCommand bleCommand = new BleCommand(BleCommand.CommandType.
                COMMAND_TYPE_WRITE_TO_TELEMATICS_CONTROL_POINT,
                command);
        commandQueue.add(bleCommand);
        parameterManager.setLastSendBytes(command);
    }

    /**
     * Generic helper function for writing to device control point
     */
    private void writeControlPoint(int commandId, byte[] payload) {
        byte[] command = buildCommand(commandId, payload);
        BleCommand bleCommand = new BleCommand(BleCommand.CommandType.
                COMMAND_TYPE_WRITE_TO_CONTROL_POINT,
                command);
        commandQueue.add(bleCommand);
        parameterManager.setLastSendBytes(command);
    }

    /**
     * Generic function for writing to device control point by UUID
     */
    private boolean sendControlPoint(byte[] payload) {
        return writeCharacteristic(BleUuids.LANTERN_SERVICE, BleUuids.CONTROL_POINT, payload, true);
    }

    /**
     * Generic function for writing to location control point by UUID
     */
    private boolean sendLocationControlPoint(byte[] payload) {
        return writeCharacteristic(BleUuids.LOCATION_SERVICE, BleUuids.LOCATION_CONTROL_POINT, payload, true);
    }

    /**
     * Generic function for writing to telematics control point by UUID
     */
    private boolean sendTelematicsControlPoint(byte[] payload) {
        return writeCharacteristic(BleUuids.TELEMATICS_SERVICE, BleUuids.TELEMATICS_CONTROL_POINT, payload, true);
    }

    private class LanternGattCallback extends GattCallback {

        LanternGattCallback(BleDevice device) {
            super(device);
        }

        /**
         * Callback indicating the result of a services discovery process
         * @param gatt          GATT client invoked discoverServices()
         * @param status        GATT_SUCCESS if the remote device has been explored successfully
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications are enabled only for listed characteristics inside the four known
            // services. When discovery fails, ready stays false and only an error is reported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    UUID uuid = service.getUuid();
                    if (uuid.equals(BleUuids.LANTERN_SERVICE) ||
                            uuid.equals(BleUuids.DEVICE_INFO_SERVICE) ||
                            uuid.equals(BleUuids.LOCATION_SERVICE) ||
                            uuid.equals(BleUuids.TELEMATICS_SERVICE)) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (isKnownCharacteristic(characteristic)) {
                                enableNotifications(characteristic);
                            }
                        }
                    }

                    // queueInitialReads consults this flag. The telematics reads are queued only
                    // if discovery has set it before startReading runs.
                    if (uuid.equals(BleUuids.TELEMATICS_SERVICE)) {
                        hasTelematicsService = true;
                    }
                }
                // Discovery alone marks the device connected. notifyReady() is held back until the
                // initial reads have drained in onCharacteristicRead.
                LanternDevice.this.ready = true;
                setDeviceState(DeviceState.DEVICE_STATE_CONNECTED);
                // Do not notify ready on connection. Wait until params have arrived
            } else {
                notifyError(DeviceError.DEVICE_ERROR_DISCOVERY_FAILED);
            }
        }

        /**
         * Callback indicating the result of a read operation on a characteristic
         * @param gatt              GATT client invoked readCharacteristic()
         * @param characteristic    Characteristic that was read from the associated remote device
         * @param status            GATT_SUCCESS if the read operation was completed successfully
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read callbacks that arrive while the current queued command is not a read are
            // ignored. This keeps them from completing the wrong command.
            if (!isCurrentCommand(BleCommand.CommandType.COMMAND_TYPE_READ_CHARACTERISTIC)) {
                return;
            }
            UUID characteristicUuid = characteristic.getUuid();
            byte[] characteristicValue = characteristic.getValue();

            // Pair.equals compares both members, so this removes one matching
            // service/characteristic entry. If the same pair was queued twice, one entry stays
            // until its second read arrives.
            pendingReads.remove(new Pair<> (characteristic.getService().getUuid(),
                    characteristicUuid));

            // If it's a legacy device whose firmware version is not known yet, the lantern settings
            // are saved for later processing.
            if (!isLegacyType || firmwareVersion != null || !characteristicUuid.equals(BleUuids.LANTERN_SETTINGS)) {
                parameterManager.handleCharacteristicChanged(characteristicUuid, characteristicValue);
                markCommandHandled(status == BluetoothGatt.GATT_SUCCESS);

                if (isLegacyType && characteristicUuid.equals(BleUuids.FIRMWARE_REVISION)) {
                    // If it's a legacy device and we just read the firmware revision, let's record the version info.

                    String fwString = ByteUtils.bytesToLatin1String(characteristicValue);
                    if (fwString != null) {
                        // The version is taken as the last whitespace-separated token. For
                        // example, "ABC 1.4.2" becomes "1.4.2". An all-whitespace string splits
                        // into an empty array, which the length check skips.
                        String[] tokens = fwString.split("\\s+");
                        if (tokens.length > 0) {
                            // The version is the last token
                            fwString = tokens[tokens.length - 1];
                            firmwareVersion = new FirmwareVersion(fwString);
                            supportsNewProtocol = firmwareVersion.isAtLeast("1.4.0");

                            // The deferred settings are replayed only after a firmware revision
                            // string with at least one token has been read. That way they are
                            // parsed with supportsNewProtocol already set.
                            if (deferredSettingsValue != null) {
                                // We deferred processing of the lantern settings until the firmware revision
                                // of a legacy device was known.
                                parameterManager.handleCharacteristicChanged(BleUuids.LANTERN_SETTINGS, deferredSettingsValue);
                                deferredSettingsValue = null;
                            }
                        }
                    }
                }

                // Ready fires once, after every read queued through addReadCommand has come back,
                // whether or not it succeeded. Reads queued by queueReadPrimary,
                // queueReadSecondary or queueReadTertiary are not tracked in pendingReads, so they
                // never hold up or retrigger this. The isReady() check stops a later drained list
                // from notifying again.
                if (pendingReads.size() == 0 && !parameterManager.isReady()) {
                    setDeviceState(DeviceState.DEVICE_STATE_CONNECTED);
                    parameterManager.setReady();
                    notifyReady();
                }
            } else {
                // Delay processing of this characteristic; we don't know the firmware version yet.
                deferredSettingsValue = characteristicValue;
                markCommandHandled(status == BluetoothGatt.GATT_SUCCESS);
            }

        }

        /**
         * Callback indicating the result of a write operation on the GATT server
         * @param gatt              GATT client invoked writeCharacteristic()
         * @param characteristic    Characteristic that was written
         * @param status            GATT_SUCCESS if the write operation was completed successfully
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only the three control-point command types complete on a write callback. Descriptor
            // writes complete in onDescriptorWrite.
            if (isCurrentCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_TO_CONTROL_POINT) ||
                    isCurrentCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_TO_LOCATION_CONTROL_POINT) ||
                    isCurrentCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_TO_TELEMATICS_CONTROL_POINT)) {
                markCommandHandled(status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        /**
         * Callback indicating the result of a descriptor write operation
         * @param gatt              GATT client invoked writeDescriptor()
         * @param descriptor        Descriptor that was written
         * @param status            GATT_SUCCESS if the write operation was completed successfully
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (isCurrentCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_DESCRIPTOR)) {
                markCommandHandled(status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        /**
         * Callback indicating the result of a remote RSSI read request
         * @param gatt              GATT client invoked readRemoteRssi()
         * @param rssi              New RSSI value of the remote device
         * @param status            GATT_SUCCESS if the RSSI value has been read successfully
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed RSSI reads are dropped without notifying anyone.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyRssi(rssi);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID characteristicId = characteristic.getUuid();
            byte[] payload = characteristic.getValue();

            // A return value of 1 means the payload carries a parameter index in its second byte.
            // The payload must therefore be at least two bytes long.
            if (parameterManager.handleCharacteristicChanged(characteristicId, payload) == 1) {
                // Get the parameter that changed, by getting the index byte from the payload
                // then look up the parameter descriptor associated with the index, and tell our
                // listeners that it changed.
                ParameterDescriptor descriptor =
                        parameterManager.getDescriptors().get(payload[1]);
                if (descriptor != null) {
                    IntegerParameter parameter =
                            parameterManager.getParameter(descriptor.getIndex());
                    notifyParameterValue(parameter);
                }
            }
        }

    }

    /**
     * Sends command to device
     */
    @Override
    public void sendCommand(String tag) {
        // Unknown tags queue nothing. acquireGeofenceCenter works by turning telemetry on through
        // the normal parameter write.
        switch (tag) {
            case "acquireGeofenceCenter":
                IntegerParameter param = parameterManager.findParameterByName("telemetryEnabled");
                writeParameterValue(param, "1");  // set telemetry on
                break;
            case "impactResetStats":
                // Command 25 is 0x19, sent with the payload 01 00.
                writeControlPoint(25, new byte[] {1, 0});
                break;
            case "button_test_lantern":
                writeControlPoint(14, new byte[]{0x01});
                break;
        }
    }

    /**
     * Writes the timing pairs of the given Flash Signal, padding the remaining programs with a zero entry
     */
    @Override
    public void writeFlashPattern(FlashSignal flashSignal) {
        int paramCount = 0;

        IntegerParameter flashCodeParameter = parameterManager.findParameterByName("flashCode");

        byte [] sendBytes = null;

        // While flash code 999 is active, flash code 0 is set during the write and 999 restored afterwards
        if (flashCodeParameter.getValue().equals("999")) {
            sendBytes = buildCommand(0x02, ByteUtils.uInt16LEToBytes(0));
            BleCommand bleCommand = new BleCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_TO_CONTROL_POINT, sendBytes);
            commandQueue.add(bleCommand);
            paramCount += 1;
        }

        final int NUM_PROGRAMS = 9;

        // All sent timing bytes, starting with the timing command id
        byte[] allSendBytes = ByteUtils.uInt8ToBytes(0x0C);

        for (int i = 0; i < NUM_PROGRAMS; i++) {
            if (i < flashSignal.getPairCount()) {
                Pair<Float, Float> program = flashSignal.getPairs().get(i);
                // Timings are seconds converted to truncated milliseconds in a little-endian
                // uint16. At i = 0, a pair (0.5, 1.5) is sent as 0C 00 F4 01 (on time, index 0)
                // and 0C 01 DC 05 (off time, index 1).
                int byteVal = (int) (program.first * 1000.0f);
                sendBytes = buildCommandWithPayload(0x0C, ByteUtils.uInt8ToBytes(i * 2),
                        ByteUtils.uInt16LEToBytes(byteVal));
                commandQueue.add(new BleCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_TO_CONTROL_POINT, sendBytes));
                // keep track of send bytes for all programs
                allSendBytes = concatBytes(allSendBytes, sendBytes);
                byteVal = (int) (program.second * 1000.0f);
                sendBytes = buildCommandWithPayload(0x0C, ByteUtils.uInt8ToBytes(i * 2 + 1),
                        ByteUtils.uInt16LEToBytes(byteVal));
                commandQueue.add(new BleCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_TO_CONTROL_POINT, sendBytes));
                allSendBytes = concatBytes(allSendBytes, sendBytes);
            } else {
                // The first unused slot gets a zero entry that terminates the list. Setting i to
                // NUM_PROGRAMS ends the loop. With 9 or more pairs, no terminator is written and
                // pairs past the ninth are not sent.
                sendBytes = buildCommandWithPayload(0x0C, ByteUtils.uInt8ToBytes(i * 2),
                    ByteUtils.uInt16LEToBytes(0));
                commandQueue.add(new BleCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_TO_CONTROL_POINT, sendBytes));
                // ... add the terminating zero ...
                parameterManager.setLastSendBytes(concatBytes(allSendBytes, ByteUtils.uInt16LEToBytes(0)));
                // ... and break the loop
                i = NUM_PROGRAMS;
            }
        }

        // Restore the special flash code if needed
        if (paramCount != 0) {
            // The flash code is read from the descriptor again here. Nothing in this method
            // changes its stored value, so the write restores 999.
            sendBytes = buildCommand(0x02, ByteUtils.uInt16LEToBytes(Integer.parseInt(flashCodeParameter.getValue())));
            commandQueue.add(new BleCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_TO_CONTROL_POINT, sendBytes));
        }

        // This runs after the loop, so the last-sent bytes always end up null when writeFlashPattern
        // returns.
        parameterManager.setLastSendBytes(null);
    }

    /**
     * Writes the flash code of the given Flash Signal and reads the primary settings again
     */
    @Override
    public void writeFlashSignal(FlashSignal flashSignal) {
        int index = flashSignal.getIndex();
        // After the flash code is written, the primary settings are queued for a re-read so the
        // stored values reflect the device.
        byte[] command = buildCommand(0x02, ByteUtils.uInt16LEToBytes(index));
        BleCommand bleCommand = new BleCommand(BleCommand.CommandType.COMMAND_TYPE_WRITE_TO_CONTROL_POINT, command);
        commandQueue.add(bleCommand);
        queueReadPrimary();
        parameterManager.setLastSendBytes(command);
    }

    /**
     * Write a parameter value to the GATT server
     */
    @Override
    public void writeParameterValue(IntegerParameter param, String value) {
        // Every value passes through localizeValue before parsing. The parse calls throw
        // NumberFormatException on text they cannot read.
        String paramValue = param.localizeValue(value);

        switch(param.getName()) {
            case "flashCode":
                // Only the first space-separated token is parsed. For example, "12 xyz" is sent as
                // 12, which is 0C 00.
                byte[] paramBytes = ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue.split(" ")[0]));
                writeControlPoint(0x02, paramBytes);
                Log.d(TAG, "We should never be here!!!");
                break;
            case "mode":
                // A (byte) cast keeps only the low 8 bits, so a parsed value of 256 is sent as 0.
                paramBytes = new byte[] {(byte)Integer.parseInt(paramValue)};
                writeControlPoint(0x01, paramBytes);
                break;
            case "duskTransitionLevel":
                writeControlPoint(0x04, ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue)));
                break;
            case "dawnTransitionLevel":
                writeControlPoint(0x05, ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue)));
                break;
            case "effectiveIntensity":
                // The intensity is sent in tenths, truncated. For example, "2.5" becomes 25, which
                // is 19 00.
                paramBytes = ByteUtils.uInt16LEToBytes((int) (Float.parseFloat(paramValue) * 10f));
                writeControlPoint(0x03, paramBytes);
                break;
            case "pincode":
                writeControlPoint(0x11, ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue)));
                break;
            case "pincodeEnabled":
                writeControlPoint(0x10,  new byte [] {(byte)Integer.parseInt(paramValue)});
                break;
            case "datedShutdownStart":
                // A value such as "15.6" produces two writes: 0x06 with 15, then 0x07 with 6. A
                // value without a dot throws ArrayIndexOutOfBoundsException on dateTokens[1].
                String[] dateTokens = paramValue.split("\\.");
                writeControlPoint(0x06, ByteUtils.uInt8ToBytes(Integer.parseInt(dateTokens[0])));
                writeControlPoint(0x07, ByteUtils.uInt8ToBytes(Integer.parseInt(dateTokens[1])));
                break;
            case "datedShutdownEnd":
                dateTokens = paramValue.split("\\.");
                writeControlPoint(0x08, ByteUtils.uInt8ToBytes(Integer.parseInt(dateTokens[0])));
                writeControlPoint(0x09, ByteUtils.uInt8ToBytes(Integer.parseInt(dateTokens[1])));
                break;
            case "datedShutdownEnabled":
                paramBytes = new byte [] {(byte)Integer.parseInt(paramValue)};
                writeControlPoint(0x0A, paramBytes);
                break;
            case "syncType":
                writeControlPoint(0x0B, new byte [] {(byte)Integer.parseInt(paramValue)});
                break;
            case "testModeActive":
                writeControlPoint(0x0E, new byte [] {(byte)Integer.parseInt(paramValue)});
                break;
            case "alcEnabled":
                writeControlPoint(0x0D, new byte []{(byte)Integer.parseInt(paramValue)});
                break;
            case "automaticReducedFixMode":
                writeTelematicsCommand(0x05, new byte [] {(byte) Integer.parseInt(paramValue)});
                break;
            case "telemetryEnabled":
                writeTelematicsCommand(0x01, new byte [] {(byte) Integer.parseInt(paramValue)});
                break;
            case "globalstarReportingInterval":
                writeTelematicsCommand(0x02, new byte [] {(byte) Integer.parseInt(paramValue)});
                break;
            case "geofenceSize":
                paramBytes = ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue));
                writeTelematicsCommand(0x03, paramBytes);
                break;
            case "staticLocationLatitude":
                // The device takes latitude and longitude together. Writing one of them resends it
                // paired with the currently stored value of the other.
                IntegerParameter longitudeParameter = parameterManager.findParameterByName("staticLocationLongitude");
                writeStaticLocation(paramValue,longitudeParameter.getValue());
                break;
            case "staticLocationLongitude":
                IntegerParameter latitudeParameter = parameterManager.findParameterByName("staticLocationLatitude");
                writeStaticLocation(latitudeParameter.getValue(),paramValue);
                break;
            case "gpsFix":
                writeLocationControl(0x01, new byte [] {(byte) Integer.parseInt(paramValue)});
                break;
            case "utcDateTime":
                writeUtcDateTime(0x0F, paramValue);
                break;
            case "weeklyMessageTOWOffset":
                writeTelematicsCommand(0x06, ByteUtils.uInt32LEToBytes(Integer.parseInt(paramValue)));
                break;
            case "impactDetectionEnabled":
                writeControlPoint(0x14, ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue)));
                break;
            case "impactDetectionFilterACoefficient":
                writeControlPoint(0x15, ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue)));
                break;
            case "impactDetectionFilterBCoefficient":
                writeControlPoint(0x16, ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue)));
                break;
            case "impactDetectionThreshold":
                writeControlPoint(0x17, ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue)));
                break;
            case "impactDetectionPeakCount":
                writeControlPoint(0x18, ByteUtils.uInt16LEToBytes(Integer.parseInt(paramValue)));
                break;
            case "deviceName":
                writeControlPoint(0x12, ByteUtils.latin1StringToBytes(paramValue));
                break;
            // Names not listed here queue nothing.
            default:
                Log.w(TAG, "Unhandled parameter in writeParameterValue: " + param.getName());
                break;
        }
    }

    @Override
    public void startReading() {
        super.startReading();
        queueInitialReads();
    }

    @Override
    public void startReadingAll() {
    }

    @Override
    public void stopReadingAll() {
    }

    @Override
    public void reset() {
        // The reset is the single command byte with no payload.
        writeControlPoint(0x13, new byte[] {});
    }

    @Override
    public boolean connect() {
        // Each connect uses a fresh callback bound to this device.
        LanternGattCallback gattCallback = new LanternGattCallback(this);
        return super.connectWith(gattCallback);
    }

    /**
     * Write the given static location information to the devices static location characteristic
     * @param lat   the latitude
     * @param lon   the longitude
     */
    public void writeStaticLocation(String lat, String lon) {

        // Device expects degrees scaled by 1e7.
        final int scaleFactor = 10000000;
        // Degrees times 1e7 fits in an int, since 180 * 1e7 = 1.8e9, which is below 2^31 - 1. For
        // example, 49.5 becomes 495000000. A float holds only about seven significant digits, so
        // the low-order digits of the scaled value are not exact.
        int iLat = (int) (Float.parseFloat(lat) * scaleFactor);
        int iLon = (int) (Float.parseFloat(lon) * scaleFactor);

        byte [] byteLat = ByteUtils.uInt32LEToBytes(iLat);
        byte [] byteLon = ByteUtils.uInt32LEToBytes(iLon);
        writeLocationCoordinates(0x02, byteLat, byteLon);
    }

    public synchronized void notifyControlPointError(String uuid, String operationLabel, int opCode, ResultCode resultCode) {
        for (DeviceListener listener : listeners) {
            listener.onControlPointError(uuid, operationLabel, opCode, resultCode);
        }
    }

    /**
     * Returns the device parameter manager
     */
    @Override
    public DeviceParameters getParameters() {
        return parameterManager;
    }

    @Override
    public int getLedMaxIntensity() {
        return parameterManager.getLedMaxIntensity();
    }

    public void queueReadSecondary() {
        commandQueue.add(new BleCommand(BleCommand.CommandType.COMMAND_TYPE_READ_CHARACTERISTIC,
                BleUuids.LANTERN_SERVICE, BleUuids.SECONDARY_SETTINGS));
    }
    /**
     * Execute the specified command
     */
    @Override
    protected void executeCommand(BleCommand command) {
        boolean writeResult = true;

        switch (command.getCommandType()) {
            case COMMAND_TYPE_WRITE_DESCRIPTOR:
                writeResult = gatt.writeDescriptor(command.getDescriptor());
                break;
            case COMMAND_TYPE_READ_CHARACTERISTIC:
                writeResult = readCharacteristicByUuid(command.getServiceUuid(),
                        command.getCharacteristicUuid());
                break;
            case COMMAND_TYPE_WRITE_TO_CONTROL_POINT:
                writeResult = sendControlPoint(command.getPayload());
                break;
            case COMMAND_TYPE_WRITE_TO_LOCATION_CONTROL_POINT:
                writeResult = sendLocationControlPoint(command.getPayload());
                break;
            case COMMAND_TYPE_WRITE_TO_TELEMATICS_CONTROL_POINT:
                writeResult = sendTelematicsControlPoint(command.getPayload());
                break;
            default:
                Log.w(TAG, "Unhandled command: " + command.getCommandType().name());
                // Unknown command types never get a GATT callback, so they are marked done here.
                command.markDone(true);  // mark done so the queue moves on
                break;
        }

        // A false result from any branch is reported as DEVICE_ERROR_WRITE_FAILED, including
        // reads. A read returns false when the service or characteristic is missing, or when the
        // characteristic lacks PROPERTY_READ.
        if (!writeResult) {
            notifyError(DeviceError.DEVICE_ERROR_WRITE_FAILED);
        }
    }

    public void queueReadTertiary() {
        commandQueue.add(new BleCommand(BleCommand.CommandType.COMMAND_TYPE_READ_CHARACTERISTIC,
                BleUuids.LANTERN_SERVICE, BleUuids.TERTIARY_SETTINGS));
    }

    @Override
    public boolean supportsReset() {
        // This returns false when productCode is one of resetUnsupportedProductCodes.
        return !resetUnsupportedProductCodes.contains(productCode);
    }

}
