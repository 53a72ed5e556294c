/*
 * Stand-in for a text-protocol device (the kind TextProtocolDevice talks to), which can't be had
 * here. It advertises the UART service and keeps a table of parameters (index, name, value and
 * properties "type;unit;min;max;PGC"), a flash signal made of "on+off" segments and an event log.
 * Data notifications are a 2-byte big-endian index and Latin-1 text (name on RX, value on TX,
 * properties on PROPERTIES_CHAR); COMMAND_CHAR carries the commands and their replies as plain
 * text. GET F sends the flash signal, GET R ON every parameter (again each round until GET R OFF),
 * GET LOG the log as 4-byte words; values written on TX wait for SET, which keeps those within
 * their limits and sends what each then holds. Replies go out one radio event after another.
 */
package stubs.ble;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class SimulatedTextDevice extends SimulatedPeripheral {
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9f");
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9f");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9f");
    private static final UUID PROPERTIES_CHAR = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9f");
    private static final UUID COMMAND_CHAR = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9f");
    /** First index of the log chunks and of the flash signal segments. */
    private static final int LOG = 0x4001, FLASH = 0x4601;
    private static final String FLASH_PROPERTIES = "f;s;0;60;2A";
    /** Time between two rounds of the stream; longer than the app's 1 s blink of each value it gets. */
    private static final long STREAM_INTERVAL_MS = 5000;

    /** index -> {name, value, properties}; the page is the first character after the last ';'. */
    private final Map<Integer, String[]> table = new TreeMap<>();
    /** Values written on TX, waiting for SET. */
    private final TreeMap<Integer, String> staged = new TreeMap<>();
    private List<String> flash = new ArrayList<>(Arrays.asList("0.5+1.5"));
    private final List<Integer> log = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final Runnable stream = this::sendParameters;
    private boolean streaming;

    public SimulatedTextDevice(String address, String name) {
        super(address, name);
        row(1, "Battery voltage", "12.6", "f;V;0;20;1BB");
        row(2, "Temperature", "21.5", "f;°C;-40;85;1CB");
        row(3, "Charger state", "3", "#8;;0;3;1BB");
        row(10, "BLE device name", name, "S;;1;20;2FB");
        row(11, "Flash signal", null, "FC;s;0;60;2AB");
        row(12, "LED intens", "50", "I;%;0;100;2AB");
        row(13, "Light mode", "0", "#0;;0;3;2AB");
        row(14, "Light threshold", "12.50", "F;lx;0;50;2AB");
        row(15, "Sync range", "250", "I;m;0;2000;2CB");
        row(16, "BLE PIN code req", "0", "#4;;0;1;2FB");
        row(17, "PIN code", "1234", "PC;;0;9999;2FB");
        row(30, "Read log", "GET LOG", "CMD;;0;0;3");
        row(31, "Restart", "RESTART", "CMD;;0;0;3");
        row(40, "Firmware version", "2.4.1", "S;;0;20;4AB");
        row(41, "Max intens", "2000", "I;mcd;0;10000;4AB");
        log.add(word(0, 2024, 3, 7, 9, 5, 3));
        log.add(word(0, 2024, 3, 7, 18, 40, 0));
        log.add(word(0, 2024, 3, 8, 6, 12, 9));
        log.add(word(1, 2024, 3, 9, 22, 30, 2));
        log.add(word(0, 2024, 3, 10, 7, 0, 1));
    }

    /** The value of the named parameter (the flash signal's text for the flash character). */
    public String value(String name) {
        for (Map.Entry<Integer, String[]> e : table.entrySet()) {
            if (e.getValue()[0].equals(name)) {
                return value(e.getKey());
            }
        }
        return null;
    }

    /** The device changes a value of its own (a new reading, a setting made on the device). */
    public void setValue(String name, String value) {
        for (String[] row : table.values()) {
            if (row[0].equals(name)) {
                row[1] = value;
            }
        }
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** The commands the app wrote on COMMAND_CHAR, oldest first. */
    public List<String> commands() {
        return commands;
    }

    /** A log word: flag, year - 2000, month, day, hour, minute and event id, from bit 31 down. */
    private static int word(int flag, int year, int month, int day, int hour, int minute, int event) {
        return flag << 31 | (year - 2000) << 24 | month << 20 | day << 15 | hour << 10 | minute << 4 | event;
    }

    private void row(int index, String name, String value, String properties) {
        table.put(index, new String[] {name, value, properties});
    }

    private String value(int index) {
        String[] row = table.get(index);
        return row[2].startsWith("FC;") ? String.join("+", flash) : row[1];
    }

    /** Numbers must lie within min and max, text lengths too. */
    private static boolean fits(String properties, String value) {
        String[] p = properties.split(";");
        try {
            float v = p[0].equals("S") ? value.length() : Float.parseFloat(value);
            return v >= Float.parseFloat(p[2]) && v <= Float.parseFloat(p[3]);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected byte[] advertisement() {
        // one record: a complete list of 128-bit service UUIDs, little-endian
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(UART.getLeastSignificantBits()).putLong(UART.getMostSignificantBits()).array();
    }

    @Override
    protected List<BluetoothGattService> services() {
        int properties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        return Arrays.asList(service(UART, characteristic(RX, properties), characteristic(TX, properties),
                characteristic(PROPERTIES_CHAR, properties), characteristic(COMMAND_CHAR, properties)));
    }

    @Override
    protected byte[] read(UUID characteristic) {
        return new byte[0];
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(TX)) {
            staged.put((value[0] & 0xff) << 8 | (value[1] & 0xff), new String(value, 2, value.length - 2, ISO_8859_1));
            return;
        }
        String command = new String(value, ISO_8859_1);
        commands.add(command);
        switch (command) {
            case "GET F":
                sendFlash();
                notify(COMMAND_CHAR, command.getBytes(ISO_8859_1));
                break;
            case "GET R ON":
                streaming = true;
                radio.removeCallbacks(stream);
                sendParameters();
                break;
            case "GET R OFF":
                streaming = false;
                radio.removeCallbacks(stream);
                break;
            case "SET":
                commit();
                break;
            case "GET LOG":
                sendLog();
                break;
            default:
                // acknowledged by the write
        }
    }

    /** Every parameter, page by page from the status page on, then the count; again while streaming. */
    private void sendParameters() {
        if (!isConnected()) {
            streaming = false;
            return;
        }
        for (char page = '1'; page <= '4'; page++) {
            for (Map.Entry<Integer, String[]> e : table.entrySet()) {
                String[] row = e.getValue();
                if (row[2].charAt(row[2].lastIndexOf(';') + 1) == page) {
                    send(RX, e.getKey(), row[0]);
                    send(TX, e.getKey(), value(e.getKey()));
                    send(PROPERTIES_CHAR, e.getKey(), row[2]);
                }
            }
        }
        notify(COMMAND_CHAR, ("GET R ON," + table.size()).getBytes(ISO_8859_1));
        if (streaming) {
            radio.postDelayed(stream, STREAM_INTERVAL_MS);
        }
    }

    private void sendFlash() {
        for (int i = 0; i < flash.size(); i++) {
            send(TX, FLASH + i, flash.get(i));
        }
        send(PROPERTIES_CHAR, FLASH, FLASH_PROPERTIES);
    }

    /** Four words a chunk, chunk indexes from LOG on, then the reply. */
    private void sendLog() {
        for (int i = 0; i < log.size(); i += 4) {
            List<Integer> words = log.subList(i, Math.min(i + 4, log.size()));
            ByteBuffer chunk = ByteBuffer.allocate(2 + 4 * words.size()).putShort((short) (LOG + i / 4));
            for (int w : words) {
                chunk.putInt(w);
            }
            notify(TX, chunk.array());
        }
        notify(COMMAND_CHAR, "GET LOG".getBytes(ISO_8859_1));
    }

    /** Applies the staged values that keep to their limits and sends what each then holds. */
    private void commit() {
        List<String> segments = new ArrayList<>(staged.tailMap(FLASH).values());
        staged.tailMap(FLASH).clear();
        if (!segments.isEmpty()) {
            boolean valid = true;
            for (String segment : segments) {
                for (String duration : segment.split("\\+")) {
                    valid &= fits(FLASH_PROPERTIES, duration);
                }
            }
            if (valid) {
                flash = segments;
            }
            sendFlash();
        }
        for (Map.Entry<Integer, String> e : staged.entrySet()) {
            String[] row = table.get(e.getKey());
            if (row != null) {
                if (fits(row[2], e.getValue())) {
                    row[1] = e.getValue();
                }
                send(TX, e.getKey(), row[1]);
            }
        }
        staged.clear();
    }

    private void send(UUID characteristic, int index, String text) {
        byte[] bytes = text.getBytes(ISO_8859_1);
        notify(characteristic, ByteBuffer.allocate(2 + bytes.length).putShort((short) index).put(bytes).array());
    }

}
