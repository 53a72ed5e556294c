/*
 * Implements a text command protocol over a UART-style GATT service. Commands are queued as
 * Latin-1 text for the command characteristic. Value writes carry an index prefix plus Latin-1
 * text, go to TX and are followed by a queued "SET". On connection the inner callback enables
 * notifications on the UART characteristics and sets ready, and startReading then queues "GET F"
 * and "GET R ON". Data notifications start with a two-byte index that routes them to parameters,
 * the event log or the flash signal, and replies on the command characteristic complete the
 * commands that wait for an answer.
 */
package app.ble.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import ble.selvito.BleCommand;
import ble.selvito.BleCommand.CommandType;
import ble.selvito.DeviceError;
import ble.selvito.DeviceState;

import app.device.BleUuids;
import app.device.ByteUtils;

import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameters;
import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.FlashSignalParameter;
import com.selvito.sabikcontrol.ble.parameters.IntegerParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class TextProtocolDevice extends BleDevice {
    private static final String TAG = "TextProtocolDevice";
    /**
     * Model filled by incoming notifications and returned by getParameters.
     */
    private final DeviceParameters parameters;
    /**
     * True after "GET R ON" has been queued and until stopReadingAll queues "GET R OFF". It keeps
     * start and stop from each being queued twice in a row.
     */
    private boolean readingAll = false;
    
    public TextProtocolDevice(Context context, String address) {
        super(context, address, DeviceType.DEVICE_TYPE_SELVITO, 255);

        parameters = new DeviceParameters(context);
    }
    
    /**
     * A negative idx leaves out the index prefix, so only the text is sent. Returns null if
     * writing to the stream throws, and that null becomes the command payload.
     */
    private byte[] buildPayload(int idx, final String value) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] cmd = null;
        try {
            if (idx >= 0) {
                stream.write(ByteUtils.uInt16BEToBytes(idx)); //index
            }
            stream.write(ByteUtils.latin1StringToBytes(value));
            cmd = stream.toByteArray();
            stream.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
        
        return cmd;
    }
    
    /**
     * The command characteristic plus the three data characteristics. onServicesDiscovered enables
     * notifications on exactly these, and onCharacteristicChanged accepts only these.
     */
    private static boolean isNotifyCharacteristic(final BluetoothGattCharacteristic characteristic) {
        return (characteristic.getUuid().equals(BleUuids.UART_COMMAND_CHAR) || isDataCharacteristic(characteristic));
    }
    
    private static boolean isDataCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final UUID uuid = characteristic.getUuid();
        return (uuid.equals(BleUuids.UART_RX_CHAR) || uuid.equals(BleUuids.UART_TX_CHAR) || uuid.equals(BleUuids.UART_PROPERTIES_CHAR));
    }
    
    /**
     * Queued as READ_FLASH_CHARACTER, which onCharacteristicWrite does not complete; it stays at
     * the head until the "GET F" reply arrives.
     */
    private void queueFlashRead() {
        final byte[] data = ByteUtils.latin1StringToBytes("GET F");
        BleCommand cmd = new BleCommand(CommandType.COMMAND_TYPE_READ_FLASH_CHARACTER, data);
        commandQueue.add(cmd);
    }
    
    /**
     * Same text as startReadingAll, but queued as READ_ALL_PARAMETERS, which finishes only on a
     * matching "GET R ON,n" reply and not on the write acknowledgement. Setting readingAll makes a
     * later startReadingAll skip its own request.
     */
    private void queueReadAll() {
        readingAll = true;
        final byte[] cmd = ByteUtils.latin1StringToBytes("GET R ON");
        BleCommand command = new BleCommand(CommandType.COMMAND_TYPE_READ_ALL_PARAMETERS, cmd);
        commandQueue.add(command);
    }
    
    /**
     * Command text goes to the command characteristic and value writes go to TX. Command replies
     * come back as notifications on the command characteristic.
     */
    private boolean writeDataCommand(byte[] data) {
        return writeCharacteristic(BleUuids.UART_SERVICE, BleUuids.UART_COMMAND_CHAR, data, true);
    }
    
    /**
     * "SET" follows each batch of value writes. Because it is queued after them, it is sent only
     * after all those writes have been acknowledged.
     */
    private void queueSetCommit() {
        final byte[] cmd = ByteUtils.latin1StringToBytes("SET");
        BleCommand command = new BleCommand(CommandType.COMMAND_TYPE_WRITE_TO_SELVITO_COMMANDS, cmd);
        commandQueue.add(command);
    }
    
    private boolean writeValueCommand(byte[] data) {
        return writeCharacteristic(BleUuids.UART_SERVICE, BleUuids.UART_TX_CHAR, data, true);
    }
    
    @Override
    public void sendCommand(String command) {
        BleCommand.CommandType type = BleCommand.CommandType.COMMAND_TYPE_SELVITO_COMMAND;
        // "GET LOG" gets its own type so that its reply, not the write acknowledgement, completes
        // it. The event log is emptied first so new data does not mix with old. Any other text
        // completes on the write acknowledgement.
        if (command.equals("GET LOG")) {
            type = BleCommand.CommandType.COMMAND_TYPE_GET_LOG;
            this.parameters.resetEventLog();
        }
        
        final byte[] data = ByteUtils.latin1StringToBytes(command);
        BleCommand bleCommand = new BleCommand(type, data);
        commandQueue.add(bleCommand);
    }
    
    @Override
    public void startReading() {
        // super sets READING. "GET F" is queued before "GET R ON", so the flash read has to finish
        // before the read-all is sent.
        super.startReading();
        queueFlashRead();
        queueReadAll();
    }
    
    @Override
    public void writeFlashPattern(final FlashSignal signal) {
    }
    
    /**
     * Queues one value write per pair, then a single "SET". Each pair becomes "first+second" in
     * Float's string form, so (0.5, 2.0) gives "0.5+2.0". It goes to the index from
     * getIndexWithOffset(j), after startCustomSignal has been given the pair count.
     */
    @Override
    public void writeFlashSignal(final FlashSignal signal) {
        List<Pair<Float, Float>> list = signal.getPairs();
        
        parameters.getFlashSignal().startCustomSignal(list.size());

        for (int j=0; j<list.size(); j++){
            Pair<Float, Float> pair = list.get(j);
            String value = pair.first + "+" + pair.second;

            byte[] cmd = buildPayload(parameters.getFlashSignal().getIndexWithOffset(j), value);
            BleCommand command = new BleCommand(CommandType.COMMAND_TYPE_WRITE_TO_SELVITO_VALUE, cmd);
            commandQueue.add(command);
        }

        queueSetCommit();
    }
    
    @Override
    public void writeParameterValue(final IntegerParameter param, String value) {
        // The text passes through the parameter's localizeValue before it gets the parameter index
        // prefix; the "SET" queued after it applies the value.
        final String localizedValue = param.localizeValue(value);
        byte[] cmd = buildPayload(param.getIndex(), localizedValue);
        final BleCommand command = new BleCommand(CommandType.COMMAND_TYPE_WRITE_TO_SELVITO_VALUE, cmd);
        commandQueue.add(command);

        queueSetCommit();
    }
    
    @Override
    public void stopReadingAll() {
        if (this.readingAll) {
            this.readingAll = false;
            final byte[] cmd = ByteUtils.latin1StringToBytes("GET R OFF");
            BleCommand command = new BleCommand(CommandType.COMMAND_TYPE_STOP_ALL_PARAMETERS_READING, cmd);
            this.commandQueue.add(command);
        }
    }
    
    @Override
    public boolean connect() {
        return super.connectWith(new TextProtocolGattCallback(this));
    }
    
    /**
     * Queued as ENABLE_READ_ALL_PARAMETERS, which, unlike the read-all from queueReadAll,
     * completes on the write acknowledgement.
     */
    @Override
    public void startReadingAll() {
        if (!this.readingAll) {
            this.readingAll = true;
            final byte[] cmd = ByteUtils.latin1StringToBytes("GET R ON");
            BleCommand command = new BleCommand(CommandType.COMMAND_TYPE_ENABLE_READ_ALL_PARAMETERS, cmd);
            this.commandQueue.add(command);
        }
    }
    
    @Override
    public DeviceParameters getParameters() {
        return this.parameters;
    }
    
    @Override
    public int getLedMaxIntensity() {
        return this.parameters.getLedMaxIntensity();
    }
    
    /**
     * Maps each command type to its target: descriptor writes go through gatt.writeDescriptor,
     * value writes go to TX, and all text commands go to the command characteristic. An unknown
     * type is marked done at once so that it cannot block the queue. A write that is not accepted
     * reports DEVICE_ERROR_WRITE_FAILED.
     */
    @Override
    protected void executeCommand(BleCommand command) {
        boolean success = true;
        
        switch (command.getCommandType()) {
            case COMMAND_TYPE_WRITE_DESCRIPTOR:
                success = gatt.writeDescriptor(command.getDescriptor());
                break;
            case COMMAND_TYPE_READ_ALL_PARAMETERS:
            case COMMAND_TYPE_ENABLE_READ_ALL_PARAMETERS:
            case COMMAND_TYPE_STOP_ALL_PARAMETERS_READING:
            case COMMAND_TYPE_READ_FLASH_CHARACTER:
            case COMMAND_TYPE_SELVITO_COMMAND:
            case COMMAND_TYPE_GET_LOG:
            case COMMAND_TYPE_WRITE_TO_SELVITO_COMMANDS: {
                success = writeDataCommand(command.getPayload());
                break;
            }
            case COMMAND_TYPE_WRITE_TO_SELVITO_VALUE:
                success = writeValueCommand(command.getPayload());
                break;
            default:
                Log.w(TAG, "Unhandled command: " + command.getCommandType().name());
                command.markDone(true);
        }
        
        if (!success) {
            notifyError(DeviceError.DEVICE_ERROR_WRITE_FAILED);
        }
    }

    @Override
    public void reset(){

    }
    
    /**
     * Non-static inner class, so it reads and updates the enclosing device's parameters, queue,
     * ready flag and page tracking directly.
     */
    private class TextProtocolGattCallback extends GattCallback {
        TextProtocolGattCallback(BleDevice device) {
            super(device);
        }
    
        /**
         * Reads the number after the only comma. For example, "GET R ON,42" gives 42 and "GET R
         * ON, 7 " gives 7. Text without exactly one comma, or with a non-numeric second field,
         * gives 0.
         */
        private int parseCount(final byte[] data) {
            final String cmd = ByteUtils.bytesToLatin1String(data);
            String[] arr = cmd.split(",");
            if (arr.length == 2) {
                try {
                    return Integer.parseInt(arr[1].trim(), 10);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Invalid count received: " + arr[1]);
                }
            }
        
            return 0;
        }
    
        /**
         * Only the UART service is scanned, and each notifying characteristic's descriptor write
         * goes to the head of the queue. ready is set after the loop, so those writes are already
         * queued when processQueue can first run them. On failure, ready is not touched and
         * DEVICE_ERROR_DISCOVERY_FAILED is reported.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final List<BluetoothGattService> services = gatt.getServices();
                BluetoothGattService service;
                for (int i = 0; i < services.size(); i++) {
                    service = services.get(i);
                    if (service.getUuid().equals(BleUuids.UART_SERVICE)) {
                        List<BluetoothGattCharacteristic> list = service.getCharacteristics();
                        for (int j = 0; j < list.size(); j++) {
                            final BluetoothGattCharacteristic ch = list.get(j);
                            if (isNotifyCharacteristic(ch)) {
                                enableNotifications(ch);
                            }
                        }
                    }
                }
    
                ready = true;
                setDeviceState(DeviceState.DEVICE_STATE_CONNECTED);
            } else {
                notifyError(DeviceError.DEVICE_ERROR_DISCOVERY_FAILED);
            }
        }
    
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }
    
        /**
         * Data characteristic notifications carry a two-byte index followed by Latin-1 text;
         * command characteristic notifications are plain comma-separated replies. Notifications
         * from any other characteristic are logged and dropped.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (isNotifyCharacteristic(characteristic)) {
                byte[] value = characteristic.getValue();
                if (value == null) {
                    Log.w(TAG, "Empty notification on " + characteristic.getUuid().toString());
                    return;
                }
                if (isDataCharacteristic(characteristic)) {
                    // The two index bytes are required; a value of exactly two bytes yields an
                    // empty message.
                    if (value.length < 2) {
                        Log.w(TAG, "Notification too short on " + characteristic.getUuid().toString());
                        return;
                    }
                    final UUID uuid = characteristic.getUuid();
                    final int idx = ByteUtils.readUInt16BE(value); //first two bytes
                    final byte[] temp = Arrays.copyOfRange(value, 2, value.length);
                    final String msg = ByteUtils.bytesToLatin1String(temp);

                    // Routing by index: below 0x4001 goes to a parameter, 0x4001 up to 0x4600 to
                    // the event log, and 0x4601 and above to the flash signal.
                    if (idx < 0x4001) {
                        IntegerParameter param = parameters.getParameter(idx);
                        if (param == null) {
                            Log.w(TAG, "Unknown parameter index: " + idx);
                            return;
                        }

                        // A parameter arrives in pieces over three characteristics: RX carries its
                        // name, TX its value and the properties characteristic its properties. It
                        // is reported only once isComplete holds.
                        if (uuid.equals(BleUuids.UART_RX_CHAR)) {
                            param.setName(msg);
                        } else if (uuid.equals(BleUuids.UART_TX_CHAR)) {
                            param.setValue(msg);
                        } else if (uuid.equals(BleUuids.UART_PROPERTIES_CHAR)) {
                            param.setProperties(msg);
                        }

                        //Found a parameter
                        if (param.isComplete()) {
                            // Once parameters is ready, each completed parameter is reported at
                            // once. Before that, during the initial read, completed parameters
                            // only drive page tracking.
                            if (parameters.isReady()) {
                                notifyParameterValue(param);
                            } else {
                                // Example: status parameters arrive and pendingPage becomes
                                // STATUS. The first complete config parameter then raises
                                // pageChangeCount to 1, reports STATUS as read and makes CONFIG
                                // pending. Complete parameters that arrive before any status
                                // parameter are not tracked.
                                if (pendingPage == null && param.getPage() == DeviceParameterPage.DEVICE_PARAMETER_PAGE_STATUS) {
                                    pendingPage = param.getPage();
                                } else {
                                    if (pendingPage != null && pendingPage != param.getPage()) {
                                        ++pageChangeCount;
                                        //on init, status page is always the first page
                                        notifyPageRead(pendingPage);
                                        pendingPage = param.getPage();
                                    }
                                }
                            }
                        }

                    } else if (idx < 0x4601) {
                        // The bytes after the index go to the event log. The unfinished "GET LOG"
                        // message tells listeners data is arriving; the finishing one is sent when
                        // the "GET LOG" reply comes.
                        parameters.getEventLog().parseData(temp);
                        notifyMessage("GET LOG", false);
                    } else {
                        FlashSignalParameter flashSignalParam = parameters.getFlashSignal();
                        if (uuid.equals(BleUuids.UART_TX_CHAR)) {
                            //received segment data
                            boolean completed = flashSignalParam.addSegment(msg, idx);
                            if (completed) {
                                IntegerParameter param = parameters.getFlashCharacterParameter();
                                if (param != null) {
                                    notifyParameterValue(param);
                                }
                            }
                        } else if (uuid.equals(BleUuids.UART_PROPERTIES_CHAR)) {
                            flashSignalParam.setProperties(msg);
                        }
                    }
                } else {
                    // Replies on the command characteristic are comma-separated text, and the first
                    // field names the command being answered.
                    String[] cmds = ByteUtils.bytesToLatin1String(value).split(",");
                    // An empty reply still splits into one empty field, so cmds[0] exists. First
                    // fields other than the four cases are ignored.
                    String command = cmds[0];
                    switch (command) {
                        case "LOD":
                            // "LOD" only informs listeners and does not complete any queued
                            // command.
                            notifyMessage(command, true);
                            break;
                        case "GET R ON": {
                            int reportedCount = parseCount(value);
                            int parameterCount = parameters.getParameterCount();
                            // The read-all reply has the form "GET R ON,n". It ends the initial
                            // read only when n is positive and equals the number of parameters.
                            // Any other n leaves the command at the head of the queue.
                            if (reportedCount > 0 && reportedCount == parameterCount) {
                                //all parameters have been read
                                setDeviceState(DeviceState.DEVICE_STATE_CONNECTED);
                                // setReady comes before notifyReady, so listeners that query
                                // parameters see it ready. From now on, completed parameters go
                                // out through notifyParameterValue instead of page tracking.
                                parameters.setReady();
                                markCommandHandled(true);
                                notifyReady();
                            }
                            break;
                        }
                        case "GET F": {
                            // Ends the flash signal collection and completes the
                            // READ_FLASH_CHARACTER command. During startup the parameters are not
                            // ready yet, so notifyReady waits for the read-all reply; on a later
                            // flash read it fires here.
                            parameters.getFlashSignal().finishCustomSignal();
                            markCommandHandled(true);
                            if (parameters.isReady()) {
                                notifyReady();
                            }
                            break;
                        }
                        case "GET LOG":
                            // Completes the GET_LOG command once the event log data notifications
                            // have been delivered.
                            markCommandHandled(true);
                            notifyMessage(command, true);
                            break;
                    }
                }
            } else {
                Log.w(TAG, "Characteristic not supported! " + characteristic.getUuid().toString());
            }
        }
    
        /**
         * The three reply-driven command types are skipped so that a write acknowledgement does
         * not complete them early. Any other head command completes with the write status, and a
         * failure reports DEVICE_ERROR_COMMAND_FAILED through markCommandHandled.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrentCommand(CommandType.COMMAND_TYPE_READ_ALL_PARAMETERS) &&
                    !isCurrentCommand(CommandType.COMMAND_TYPE_READ_FLASH_CHARACTER) &&
                    !isCurrentCommand(CommandType.COMMAND_TYPE_GET_LOG)) {
                markCommandHandled(status == BluetoothGatt.GATT_SUCCESS);
            }
        }
    
        /**
         * Same rule for descriptor writes; this is how the notification-enable commands queued at
         * discovery finish.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!isCurrentCommand(CommandType.COMMAND_TYPE_READ_ALL_PARAMETERS) &&
                    !isCurrentCommand(CommandType.COMMAND_TYPE_READ_FLASH_CHARACTER) &&
                    !isCurrentCommand(CommandType.COMMAND_TYPE_GET_LOG)) {
                markCommandHandled(status == BluetoothGatt.GATT_SUCCESS);
            }
        }
    
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed RSSI reads are dropped without telling listeners.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyRssi(rssi);
            }
        }
    }
}
