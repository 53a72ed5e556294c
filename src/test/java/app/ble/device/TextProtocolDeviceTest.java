/*
 * Drives a TextProtocolDevice under Robolectric by handing characteristic notifications straight
 * to its gattCallback, then checks the parameters, pages, flash signal, event log and queued
 * commands that result. A dynamic proxy stands in for DeviceListener and logs each callback as a
 * short string in heard, so tests can assert the exact order of events. Indexed notifications
 * carry a two-byte big-endian index before their data. parameter() defines one parameter by
 * sending its name, value and properties for the same index.
 */
package app.ble.device;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import app.device.BleUuids;
import ble.selvito.BleCommand;
import ble.selvito.DeviceListener;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameters;
import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.ParameterDateTime;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules TextProtocolDevice reads its notifications by. */
@RunWith(RobolectricTestRunner.class)
public class TextProtocolDeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test sees only its own callbacks here.
     */
    private final List<String> heard = new ArrayList<>();
    private TextProtocolDevice device;
    private DeviceParameters parameters;

    @Before
    public void setUp() {
        device = new TextProtocolDevice(context, "00:11:22:33:44:55");
        parameters = device.getParameters();
        // Methods the switch does not name return null, and equals answers by identity.
        device.addListener((DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DeviceListener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onPageRead": heard.add("page " + args[0]); break;
                        case "onReady": heard.add("ready"); break;
                        case "onParameterValue": heard.add("value " + ((DeviceParameter) args[0]).getName()); break;
                        // Messages are logged as the two arguments joined by a space, e.g. "GET
                        // LOG false".
                        case "onMessage": heard.add(args[0] + " " + args[1]); break;
                        case "equals": return proxy == args[0];
                    }
                    return null;
                }));
        device.connect();
    }

    @Test
    public void notificationsAreRoutedByTheirIndex() {
        parameter(0x4000, "Top", "7", "I;;0;9;2AB");
        // None of the following may add a parameter, so the count below stays at 1: the same four
        // bytes at 0x4001 and at 0x4600, the text at 0x4601, and the "GET F" line on the command
        // characteristic.
        receive(BleUuids.UART_TX_CHAR, 0x4001, new byte[] {0x18, 0x33, (byte) 0xA4, 0x53});
        receive(BleUuids.UART_TX_CHAR, 0x4600, new byte[] {0x18, 0x33, (byte) 0xA4, 0x53});
        receive(BleUuids.UART_TX_CHAR, 0x4601, "0.3+0.7".getBytes(ISO_8859_1));
        receive(BleUuids.UART_PROPERTIES_CHAR, 0x4601, "f;s;0;5;2A".getBytes(ISO_8859_1));
        receive(BleUuids.UART_COMMAND_CHAR, "GET F".getBytes(ISO_8859_1));

        assertEquals(1, parameters.getParameterCount());
        assertEquals("7", parameters.getParameter(0x4000).getValue());
        assertEquals(DeviceParameterPage.DEVICE_PARAMETER_PAGE_CONFIG, parameters.getParameter(0x4000).getPage());
        assertEquals(2, parameters.getEventLog().getDates().size());
        assertEquals(Arrays.asList("GET LOG false", "GET LOG false"), heard);
        assertEquals("Quick flash", parameters.getFlashSignal().getValue());
        // The maximum 5 comes from the properties sent to index 0x4601 above.
        assertEquals(5f, parameters.getFlashSignal().getMaxValue(), 0);
        // a blank minimum lets zero through
        parameter(5, "Offset", "0", "I;; ;100;2AB");
        assertTrue(parameters.getParameter(5).isValidValue("0"));
    }

    @Test
    public void pagesOpenAsTheReadMovesOnAndTheCountEndsIt() {
        parameter(1, "Volts", "12", "f;V;0;20;1BB");
        parameter(2, "Amps", "1", "f;A;0;9;1BB");
        assertFalse(device.isPageAvailable(DeviceParameterPage.DEVICE_PARAMETER_PAGE_STATUS));
        parameter(10, "Mode", "0", "#0;;0;3;2AB");
        // STATUS becomes available only once index 10 arrives, not after Volts and Amps.
        assertTrue(device.isPageAvailable(DeviceParameterPage.DEVICE_PARAMETER_PAGE_STATUS));
        assertFalse(device.isPageAvailable(DeviceParameterPage.DEVICE_PARAMETER_PAGE_CONFIG));
        parameter(30, "Restart", "RESTART", "CMD;;0;0;3");
        parameter(40, "Firmware", "1.0", "S;;0;9;4AB");
        assertTrue(device.isPageAvailable(DeviceParameterPage.DEVICE_PARAMETER_PAGE_ABOUT));

        // The number after the comma is checked against the parameters received, five here
        // (indices 1, 2, 10, 30 and 40): 4 leaves the device not ready and 5 makes it ready.
        receive(BleUuids.UART_COMMAND_CHAR, "GET R ON,4".getBytes(ISO_8859_1));
        assertFalse(parameters.isReady());
        receive(BleUuids.UART_COMMAND_CHAR, "GET R ON,5".getBytes(ISO_8859_1));
        assertTrue(parameters.isReady());
        // once read, each value is reported as it comes
        receive(BleUuids.UART_TX_CHAR, 2, "2".getBytes(ISO_8859_1));
        assertEquals(Arrays.asList("page DEVICE_PARAMETER_PAGE_STATUS", "page DEVICE_PARAMETER_PAGE_CONFIG",
                "page DEVICE_PARAMETER_PAGE_COMMANDS", "ready", "value Amps"), heard);
    }

    @Test
    public void flashSegmentsJoinInIndexOrder() {
        parameter(11, "Flash signal", "1", "FC;s;0;60;2AB");
        // Segment 0x4602 arrives before 0x4601, yet the joined signal still follows index order.
        receive(BleUuids.UART_TX_CHAR, 0x4602, "0.5+4".getBytes(ISO_8859_1));
        receive(BleUuids.UART_TX_CHAR, 0x4601, "0.5+1".getBytes(ISO_8859_1));
        receive(BleUuids.UART_COMMAND_CHAR, "GET F".getBytes(ISO_8859_1));
        assertEquals("Group flash (2) 6 s", parameters.getFlashSignal().getValue());

        // a signal is written from the first segment's index on, and comes back in as many segments
        device.writeFlashSignal(new FlashSignal(999, "Custom", FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_CUSTOM, "0.2+0.8+1+2"));
        // The test reads the device's command queue field directly, in the order the commands were
        // queued.
        List<BleCommand> queue = device.commandQueue;
        // The signal splits into two-number segments at consecutive indices from 0x4601, with each
        // number written to one decimal place ("1" as "1.0"), and a bare SET follows.
        assertArrayEquals(payload(0x4601, "0.2+0.8"), queue.get(0).getPayload());
        assertArrayEquals(payload(0x4602, "1.0+2.0"), queue.get(1).getPayload());
        assertArrayEquals("SET".getBytes(ISO_8859_1), queue.get(2).getPayload());
        receive(BleUuids.UART_TX_CHAR, 0x4602, "1.0+2.0".getBytes(ISO_8859_1));
        // No value is reported while only the second segment has come back.
        assertEquals(Arrays.asList(), heard);
        receive(BleUuids.UART_TX_CHAR, 0x4601, "0.2+0.8".getBytes(ISO_8859_1));
        assertEquals(Arrays.asList("value Flash signal"), heard);
        // The stored signal keeps the echoed one-decimal text, not the "1+2" that was written.
        assertEquals("0.2+0.8+1.0+2.0", parameters.getFlashSignal().getSelectedSignal().getSignal());
    }

    @Test
    public void logWordsDecodeIntoDatedEvents() {
        receive(BleUuids.UART_TX_CHAR, 0x4001, new byte[] {0x18, 0x33, (byte) 0xA4, 0x53});
        // a new request starts an empty log
        device.sendCommand("GET LOG");
        // Without the request above, the word received before it would make three dates instead of
        // two.
        receive(BleUuids.UART_TX_CHAR, 0x4001, new byte[] {0x18, 0x33, (byte) 0xA4, 0x53, (byte) 0xFF, (byte) 0xCF, (byte) 0xDF, (byte) 0xB2});
        receive(BleUuids.UART_COMMAND_CHAR, "GET LOG".getBytes(ISO_8859_1));

        List<ParameterDateTime> dates = parameters.getEventLog().getDates();
        assertEquals(2, dates.size());
        assertEquals("2024-03-07 09:05", dates.get(0).formatDateTime());
        assertEquals(context.getString(R.string.event_name_cold_boot), dates.get(0).formatEventName(context));
        assertEquals("2127-12-31 23:59", dates.get(1).formatDateTime());
        assertEquals(context.getString(R.string.event_name_collision_detected), dates.get(1).formatEventName(context));
        // Only the final message, sent after GET LOG comes in on the command characteristic,
        // carries true.
        assertEquals(Arrays.asList("GET LOG false", "GET LOG false", "GET LOG true"), heard);
    }

    private void parameter(int index, String name, String value, String properties) {
        // Name, value and properties go to the RX, TX and properties characteristics in that
        // order, all with the same index.
        receive(BleUuids.UART_RX_CHAR, index, name.getBytes(ISO_8859_1));
        receive(BleUuids.UART_TX_CHAR, index, value.getBytes(ISO_8859_1));
        receive(BleUuids.UART_PROPERTIES_CHAR, index, properties.getBytes(ISO_8859_1));
    }

    private static byte[] payload(int index, String text) {
        byte[] bytes = text.getBytes(ISO_8859_1);
        // ByteBuffer writes big-endian, so 0x4601 leads as bytes 46 01, the same framing receive
        // uses for indexed notifications.
        return ByteBuffer.allocate(2 + bytes.length).putShort((short) index).put(bytes).array();
    }

    private void receive(UUID characteristic, int index, byte[] data) {
        receive(characteristic, ByteBuffer.allocate(2 + data.length).putShort((short) index).put(data).array());
    }

    private void receive(UUID characteristic, byte[] value) {
        // Properties and permissions are zero and the callback gets a null gatt, so only the UUID
        // and value reach the device.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, 0, 0);
        c.setValue(value);
        device.gattCallback.onCharacteristicChanged(null, c);
    }
}
