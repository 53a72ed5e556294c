/*
 * Turns payloads from a lantern's BLE characteristics into named, typed parameter values and
 * pushes each change to listeners and to the owning device. handleCharacteristicChanged routes
 * each characteristic UUID to a decoder that reads little-endian fields and flag words at fixed
 * offsets. Every decoded value goes through updateParameter, which looks up a descriptor that
 * loadParameters built from bundled JSON assets and applies its metadata. Control-point responses
 * carry only an op code and a result, so the caller must store each written command with
 * setLastSendBytes before the response arrives; on success the sent bytes supply the new value.
 * The ignored and read-only name lists are loaded in the constructor before loadParameters, which
 * depends on them.
 */
package com.selvito.sabikcontrol.ble.parameters.status;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import ble.selvito.BleUtils;
import app.ble.device.LanternDevice;
import app.device.AppUtils;
import app.device.BleUuids;
import app.device.ByteUtils;
import app.device.DateUtils;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterClass;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterEditorType;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterGroup;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterType;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameters;
import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.IntegerParameter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one descriptor per parameter name; the parameter objects live in the inherited index map
 * and are reached through each descriptor's index.
 */
public class LanternParameterHandler extends DeviceParameters {
    public static final String TAG = "LanternParameterHandler";
    /**
     * Parameter names listed for this product code in ignored_properties.json; they get no
     * descriptor, and updates for them are dropped without a warning.
     */
    private List<String> ignoredProperties;
    /**
     * Names from readonly_properties.json for this product code; loadParameters marks their
     * descriptors read-only even when the JSON entry does not.
     */
    private List<String> readOnlyProperties;
    /**
     * The most recent command written to a control point, with its op code at index 0 and its
     * payload from index 1; the response handlers read the confirmed value from here because the
     * response itself carries none.
     */
    private byte[] lastSendBytes = null;
    /**
     * Receives every changed value once the handler is ready, plus control-point errors and
     * requests to queue further reads.
     */
    private LanternDevice device;
    /**
     * Parameter name to descriptor, filled by loadParameters; a name missing here is either
     * ignored or unknown for this product, and its values are dropped.
     */
    private HashMap<String, ParameterDescriptor> descriptors;

    /**
     * The two name lists must be read before loadParameters runs, because it filters and marks
     * descriptors by them; both are keyed by the device's product code.
     */
    public LanternParameterHandler(Context context, LanternDevice device) {
        super(context);
        this.device = device;
        this.ignoredProperties = getIgnoredProperties(device.productCode);
        this.readOnlyProperties = getReadOnlyProperties(device.productCode);
        loadParameters();
    }

    /**
     * Handles the location control point response, with the op code at index 1 and a one-byte
     * result at index 2. Returns 0 without acting when the response is shorter than three bytes or
     * nothing was sent; otherwise it returns the numeric result code. A failure, or an op code
     * other than the one last sent, is reported through reportControlPointError. A confirmed
     * command of at least nine bytes has its two coordinates copied from the sent bytes into the
     * static location parameters.
     */
    private int handleStaticLocationResponse(byte[] data) {

        if (data.length < 3) {
            Log.w(TAG, "handleStaticLocationResponse response too short: " + data.length);
            return 0;
        }
        byte opCode = data[1];
        // Index 0 of the response is never read; only a result equal to Success counts as success.
        ResultCode resultCode = ResultCode.fromCode(ByteUtils.readUInt8(Arrays.copyOfRange(data, 2, 3)));
        if (lastSendBytes == null || lastSendBytes.length == 0) {
            Log.e(TAG, "handleStaticLocationResponse no lastSendBytes: " + resultCode);
            return 0;
        }

        if(opCode != lastSendBytes[0] || resultCode != ResultCode.Success){
            // Op codes 1 and 2 get their own labels; any other value keeps the unknown-operation
            // label.
            Integer errStringId = R.string.op_code_unknown;
            switch (opCode) {
                case 1:
                    errStringId = R.string.op_code_force_gps_fix;
                    break;
                case 2:
                    errStringId = R.string.op_code_set_static_coordinates;
                    break;
            }
            reportControlPointError(BleUuids.LOCATION_CONTROL_POINT.toString(), opCode, context.getString(errStringId), resultCode);
        }else if(opCode == lastSendBytes[0] && lastSendBytes.length >= 9){
            int latitude = ByteUtils.readInt32LE(Arrays.copyOfRange(lastSendBytes, 1, 5));
            int longitude = ByteUtils.readInt32LE(Arrays.copyOfRange(lastSendBytes, 5, 9));
            setParameter("staticLocationLatitude", formatCoordinate(latitude));
            setParameter("staticLocationLongitude", formatCoordinate(longitude));
        }
        // The result code is returned even after a failure has been reported, so the caller sees
        // the device's code.
        return resultCode.getCode();

    }

    /**
     * Decodes the location characteristic: a 16-bit flag word followed by optional blocks whose
     * presence is signalled by flags. The blocks are read in a fixed order with one running
     * offset, so an absent block takes no bytes and the next one starts where the previous one
     * ended. Each block is also skipped when too few bytes remain to hold it. An empty array
     * changes nothing.
     */
    private void handleGpsLocation(byte[] data) {
        if (data.length > 0) {
            int idx = 0;
            // part marks the start of the field being read and idx the offset after it; the same
            // pattern runs through the other decoders.
            int part = idx;
            idx += 2;
            int flags = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));

            Set<DeviceFlagDecoder.GpsFlags> gpsFlags = new DeviceFlagDecoder().decodeGps(flags);

            // Two flag bits give the fix value: FIX1 alone is 1, FIX2 alone is 2, and both or
            // neither give 0.
            int gpsFixValue = 0;
            if (!gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_FIX1) && gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_FIX2))
                gpsFixValue = 2;
            else if (gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_FIX1) && !gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_FIX2))
                gpsFixValue = 1;
            setParameter("gpsFix", gpsFixValue + "");

            // Two flag bits form a value from 0 to 3 with STATE1 as bit 0 and STATE2 as bit 1, so
            // both set gives 3.
            int gpsStateValue = 0;
            if (gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_STATE1) && gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_STATE2))
                gpsStateValue = 3;
            else if (!gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_STATE1) && gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_STATE2))
                gpsStateValue = 2;
            else if (gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_STATE1) && !gpsFlags.contains(DeviceFlagDecoder.GpsFlags.LOCATION_GPS_STATE2))
                gpsStateValue = 1;
            setParameter("gpsState", gpsStateValue + "");

            // When present, the static coordinates take the eight bytes right after the flags and
            // the GPS coordinates follow them; if the static block is absent, the GPS block starts
            // at offset 2.
            if (gpsFlags.contains(DeviceFlagDecoder.GpsFlags.PRESENT_STATIC_LOCATION) && data.length >= idx + 8) {

                // Coordinates are read as signed 32-bit values

                int latitude = ByteUtils.readInt32LE(Arrays.copyOfRange(data, idx, idx + 4));
                idx += 4;
                int longitude = ByteUtils.readInt32LE(Arrays.copyOfRange(data, idx, idx + 4));
                idx += 4;
                setParameter("staticLocationLatitude", formatCoordinate(latitude));
                setParameter("staticLocationLongitude", formatCoordinate(longitude));
            }

            if (gpsFlags.contains(DeviceFlagDecoder.GpsFlags.PRESENT_GPS_LOCATION) && data.length >= idx + 8) {

                // Coordinates are read as signed 32-bit values

                int latitude = ByteUtils.readInt32LE(Arrays.copyOfRange(data, idx, idx + 4));
                idx += 4;
                int longitude = ByteUtils.readInt32LE(Arrays.copyOfRange(data, idx, idx + 4));
                idx += 4;
                setParameter("gpsLocationLatitude", formatCoordinate(latitude));
                setParameter("gpsLocationLongitude", formatCoordinate(longitude));
            }

            // Time of week is an unsigned 32-bit value, turned into text by
            // DateUtils.formatWeekOffset.
            if (gpsFlags.contains(DeviceFlagDecoder.GpsFlags.PRESENT_GPS_TOW) && data.length >= idx + 4)
            {
                long gpsTow = ByteUtils.readUInt32LE(Arrays.copyOfRange(data, idx, idx + 4));
                idx += 4;
                setParameter("gpsTow", DateUtils.formatWeekOffset(gpsTow));
            }

            // EHPE is divided by 1000, so a raw 2500 is stored as "2.5".
            if (gpsFlags.contains(DeviceFlagDecoder.GpsFlags.PRESENT_GPS_EHPE) && data.length >= idx + 4)
            {
                long gpsEhpe = ByteUtils.readUInt32LE(Arrays.copyOfRange(data, idx, idx + 4));
                idx += 4;
                setParameter("gpsEhpe", (float)gpsEhpe / 1000.0f + "");
            }

            // HDOP comes in tenths: a raw 15 becomes "1.5".
            if (gpsFlags.contains(DeviceFlagDecoder.GpsFlags.PRESENT_GPS_HDOP) && data.length >= idx + 2)
            {
                int gpsHdop = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, idx, idx + 2));
                idx += 2;
                setParameter("gpsHdop", (float) gpsHdop / 10.0f + "");
            }

            // UTC time is stored as the raw unsigned number and is not formatted as a date.
            if (gpsFlags.contains(DeviceFlagDecoder.GpsFlags.PRESENT_GPS_UTC) && data.length >= idx + 4)
            {
                long gpsUtcTime = ByteUtils.readUInt32LE(Arrays.copyOfRange(data, idx, idx + 4));
                idx += 4;
                setParameter("gpsUtcTime", gpsUtcTime + "");
            }
        }
    }

    /**
     * Updates a value with the read-only state taken only from the descriptor; every decoder in
     * this class goes through here.
     */
    private IntegerParameter setParameter(String parameterName, String parameterValue) {
        return updateParameter(parameterName, parameterValue, false);
    }

    /**
     * Writes a decoded value into the parameter slot selected by the descriptor's index. On every
     * change it refreshes name, type, unit, limits, page, group, class, editor and read-only state
     * from the descriptor. Returns the parameter only when the value changed and the handler is
     * ready; it returns null when the value is unchanged, when the handler is not yet ready, or
     * when no descriptor exists. Unknown names log a warning unless they are in the ignored list.
     */
    private IntegerParameter updateParameter(String propertyName, String propertyValue,
                                             boolean isReadOnly) {
        ParameterDescriptor descriptor = descriptors.get(propertyName);
        if (descriptor != null) {
            IntegerParameter parameter = getParameter(descriptor.getIndex());
            String currentValue = parameter.getValue();
            // A change is detected by comparing the new text with the localized form of the
            // current value, so a value that localizes to the same text counts as unchanged and
            // sends no notification. A null current value skips this check and is always written.
            if (currentValue != null) {
                if (parameter.localizeValue(currentValue).equals(propertyValue)) {
                    return null; // no changes
                }
            }

            // Metadata is copied again after the value, so limits changed on the descriptor, for
            // example by handleIntensityUpdate, reach the parameter on its next change.
            parameter.setValue(propertyValue);

            parameter.setName(descriptor.getName());
            parameter.setType(descriptor.getDataType());
            parameter.setUnit(descriptor.getUnit());
            parameter.setMinValue((float)descriptor.getMinValue());
            parameter.setMaxValue((float)descriptor.getMaxValue());
            parameter.setPage(descriptor.getPage());
            parameter.setGroup(descriptor.getGroup());
            parameter.setPropertyClass(descriptor.getPropertyClass());
            // Either the caller's flag or the descriptor can make the parameter read-only;
            // setParameter always passes false, so on that path only the descriptor decides.
            parameter.setReadOnly(isReadOnly || descriptor.isReadOnly());
            parameter.setEditorType(descriptor.getEditorType());

            // Local listeners hear of every change, but the device hears only once the handler
            // reports ready; values decoded before then update the parameter objects without
            // reaching the device.
            parameter.notifyListener();
            if (this.isReady()) {
                device.notifyParameterValue(parameter);
                return parameter;
            }
        } else if (!ignoredProperties.contains(propertyName)) {
            Log.w(TAG, "No config for descriptor: " + propertyName);
        } // silently ignore ignored properties
        return null;
    }

    /**
     * Needs at least four bytes: a 16-bit flag word whose PIN_CODE_MODE bit gives pincodeEnabled
     * as 1 or 0, then the PIN as an unsigned 16-bit value.
     */
    private void handlePincode(byte[] data) {
        if (data.length < 4) {
            return;
        }
        int flags = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, 0, 2));
        Set<DeviceFlagDecoder.PinFlags> pinFlags = new DeviceFlagDecoder().decodePin(flags);

        {
            String propertyValue = "" + (pinFlags.contains(DeviceFlagDecoder.PinFlags.PIN_CODE_MODE) ? 1 : 0);
            setParameter("pincodeEnabled", propertyValue);
        }

        {
            int pin = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, 2, 4));
            StringBuilder stringBuilder = new StringBuilder();
            // The PIN is zero-padded to four digits under a fixed locale so the digits stay ASCII:
            // 42 becomes "0042". Values of 10000 and above print all five digits.
            String propertyValue = new Formatter(stringBuilder, Locale.US).format("%04d", pin).toString();
            setParameter("pincode", propertyValue);
        }
    }

    /**
     * Decodes the status characteristic, which must be at least nine bytes: status flags (2
     * bytes), fault flags (2), battery voltage (2), input voltage (2) and PCBA temperature (1).
     * Optional temperature and counter fields follow in a fixed order. Each is read only when its
     * flag is set and enough bytes remain, and the shared offset advances only for fields actually
     * read.
     */
    private void handleStatus(byte[] data) {
        if (data.length < 9) {
            return;
        }
        {
            int idx = 0;
            int part = idx;
            idx += 2;
            int flags = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));
            Set<DeviceFlagDecoder.StatusFlags> statusFlags = new DeviceFlagDecoder().decodeStatus(flags);

            setParameter("datedShutdownActive", (statusFlags.contains(DeviceFlagDecoder.StatusFlags.STATUS_DATED_SHUTDOWN_ACTIVE)?1:0) + "");
            setParameter("externalInputActive", (statusFlags.contains(DeviceFlagDecoder.StatusFlags.STATUS_EXTERNAL_INPUT_ACTIVE)?1:0) + "");
            setParameter("testModeActive", (statusFlags.contains(DeviceFlagDecoder.StatusFlags.STATUS_TEST_MODE_ACTIVE)?1:0) + "");
            setParameter("alcActive", (statusFlags.contains(DeviceFlagDecoder.StatusFlags.STATUS_ALC_ACTIVE)?1:0) + "");
            setParameter("ledActive", (statusFlags.contains(DeviceFlagDecoder.StatusFlags.STATUS_LED_ACTIVE)?1:0) + "");

            part = idx;
            idx += 2;
            flags = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));
            // The second word goes through the same decoder as the status word; only the fault
            // members of the result are used.
            Set<DeviceFlagDecoder.StatusFlags> faultFlags = new DeviceFlagDecoder().decodeStatus(flags);

            setParameter("lightFault", (faultFlags.contains(DeviceFlagDecoder.StatusFlags.FAULTS_LIGHT)?1:0) + "");
            setParameter("lowBatteryFault", (faultFlags.contains(DeviceFlagDecoder.StatusFlags.FAULTS_LOW_BATTERY)?1:0) + "");
            setParameter("twentyFourHourShutdownFault", (faultFlags.contains(DeviceFlagDecoder.StatusFlags.FAULTS_TWENTY_FOUR_HOUR_SHUTDOWN)?1:0) + "");

            part = idx;
            idx += 2;
            // Voltages come in thousandths: a raw 12650 is stored as "12.65".
            setParameter("batteryVoltage", (float)ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) / 1000.0f + "");

            part = idx;
            idx += 2;
            setParameter("inputVoltage", (float)ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) / 1000.0f + "");

            part = idx;
            idx += 1;
            // Temperatures are single signed bytes, so a raw 0xF6 reads as -10 rather than 246.
            setParameter("pcbaTemperature", (int)data[part] + "");

            // Optional fields are flagged in the status word, not the fault word
            if(statusFlags.contains(DeviceFlagDecoder.StatusFlags.PRESENT_LED_TEMPERATURE) && data.length >= idx + 1)
            {
                part = idx;
                idx += 1;
                setParameter("ledTemperature", (int)data[part] + "");
            }

            if(statusFlags.contains(DeviceFlagDecoder.StatusFlags.PRESENT_BATTERY_TEMPERATURE) && data.length >= idx + 1)
            {
                part = idx;
                idx += 1;
                setParameter("batteryTemperature", (int)data[part] + "");
            }

            if(statusFlags.contains(DeviceFlagDecoder.StatusFlags.PRESENT_NUMBER_OF_RESET) && data.length >= idx + 2)
            {
                part = idx;
                idx += 2;
                setParameter("numberOfReset", ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) + "");
            }

            if(statusFlags.contains(DeviceFlagDecoder.StatusFlags.PRESENT_NUMBER_OF_POWER_CYCLES) && data.length >= idx + 2)
            {
                part = idx;
                idx += 2;
                setParameter("numberOfPowerCycles", ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) + "");
            }

            // Non-legacy devices get a button parameter whose value is the localized button label;
            // for legacy devices this handler never sets it.
            if(!device.isLegacyType)setParameter("button_test_lantern", context.getString(R.string.button_test_lantern));

        }

        return;
    }

    /**
     * Decodes the telematics settings characteristic, which must be at least twenty bytes: a
     * 16-bit flag word, a 16-bit geofence size, then four signed 32-bit coordinates for the
     * geofence centre and the shifted centre, all little-endian.
     */
    private void handleTelematicsSettings(byte[] data) {
        if (data.length < 20) {
            return;
        }
        int idx = 0;
        int part = idx;
        idx += 2;
        int flags = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));
        Set<TelemetryFlagDecoder.TelemetryFlags> statusFlags = new TelemetryFlagDecoder().decodeTelemetry(flags);

        // Two-bit settings are rebuilt from pairs of flags with combineFlagBits, giving values
        // from 0 to 3.
        setParameter("telemetryEnabled",
                combineFlagBits(statusFlags, TelemetryFlagDecoder.TelemetryFlags.TELEMETRY_ENABLED_1, TelemetryFlagDecoder.TelemetryFlags.TELEMETRY_ENABLED_2) + "");
        setParameter("geofenceEnabled", (statusFlags.contains(TelemetryFlagDecoder.TelemetryFlags.GEOFENCE_ENABLED)?1:0) + "");
        setParameter("globalstarTxChannel",
                combineFlagBits(statusFlags, TelemetryFlagDecoder.TelemetryFlags.GLOBALSTAR_TX_CHANNEL_1, TelemetryFlagDecoder.TelemetryFlags.GLOBALSTAR_TX_CHANNEL_2) + "");
        setParameter("globalstarAutoChannelSelect", (statusFlags.contains(TelemetryFlagDecoder.TelemetryFlags.GLOBALSTAR_AUTO_CHANNEL_SELECT)?1:0) + "");
        setParameter("globalstarReportingInterval",
                combineFlagBits(statusFlags, TelemetryFlagDecoder.TelemetryFlags.GLOBALSTAR_REPORTING_INTERVAL_1, TelemetryFlagDecoder.TelemetryFlags.GLOBALSTAR_REPORTING_INTERVAL_2) + "");
        setParameter("automaticReducedFixMode", (statusFlags.contains(TelemetryFlagDecoder.TelemetryFlags.AUTOMATIC_REDUCED_FIX_MODE)?1:0) + "");

        part = idx;
        idx += 2;
        int geofenceSize = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));
        setParameter("geofenceSize", geofenceSize + "");

        part = idx;
        idx += 4;
        int centerLat = ByteUtils.readInt32LE(Arrays.copyOfRange(data, part, idx));
        // Geofence coordinates go through toCoordinate and are stored in the double's string form,
        // unlike the location fields, which use formatCoordinate; a raw 515000000 becomes "51.5".
        setParameter("geofenceCenterLat", toCoordinate(centerLat) + "");

        part = idx;
        idx += 4;
        int centerLong = ByteUtils.readInt32LE(Arrays.copyOfRange(data, part, idx));
        setParameter("geofenceCenterLong", toCoordinate(centerLong) + "");

        part = idx;
        idx += 4;
        int centerShiftedLat = ByteUtils.readInt32LE(Arrays.copyOfRange(data, part, idx));
        setParameter("geofenceCenterShiftedLat", toCoordinate(centerShiftedLat) + "");

        part = idx;
        idx += 4;
        int centerShiftedLong = ByteUtils.readInt32LE(Arrays.copyOfRange(data, part, idx));
        setParameter("geofenceCenterShiftedLong", toCoordinate(centerShiftedLong) + "");

        // An empty value is written so that the acquireGeofenceCenter entry receives its
        // descriptor metadata whenever settings arrive.
        setParameter("acquireGeofenceCenter", "");
    }

    /**
     * Reads the first four bytes as an unsigned little-endian offset and stores it as a plain
     * number; telematics control point op 0x06 also sets this parameter when it succeeds.
     */
    private void handleWeeklyMessageOffset(byte[] data) {
        int part = 0;
        long weeklyMessageOffset = ByteUtils.readUInt32LE(Arrays.copyOfRange(data, part, part + 4));
        setParameter("weeklyMessageTOWOffset", weeklyMessageOffset + "");
    }

    /**
     * Uses the same response layout and return rules as the other control points: op code at index
     * 1, result at index 2, and 0 returned when the response is short or nothing was sent. A
     * failure is reported with a label chosen by op code. Unlike the location handler, a success
     * whose op code differs from the one sent is only logged.
     */
    private int handleTelematicsControlPointUpdate(byte[] data) {
        if (data.length < 3) {
            Log.w(TAG, "handleTelematicsControlPointUpdate response too short: " + data.length);
            return 0;
        }
        byte opCode = data[1];
        ResultCode resultCode = ResultCode.fromCode(ByteUtils.readUInt8(Arrays.copyOfRange(data, 2, 3)));
        if (lastSendBytes == null || lastSendBytes.length == 0) {
            Log.e(TAG, "handleTelematicsControlPointUpdate no lastSendBytes: " + resultCode);
            return 0;
        }

        if (resultCode != ResultCode.Success) {
            Integer errStringId = R.string.op_code_unknown;
            switch (opCode) {
                case 0x01:
                    errStringId = R.string.parameter_name_telemetryenabled;
                    break;
                case 0x02:
                    errStringId = R.string.parameter_name_globalstarreportinginterval;
                    break;
                case 0x03:
                    errStringId = R.string.parameter_name_geofencesize;
                    break;
                case 0x05:
                    errStringId = R.string.parameter_name_automaticreducedfixmode;
                    break;
                case 0x06:
                    errStringId = R.string.parameter_name_weeklymessagetowoffset;
                    break;
            }
            reportControlPointError(BleUuids.TELEMATICS_CONTROL_POINT.toString(), opCode, context.getString(errStringId), resultCode);
        } else {
            // On success the new value is read from the sent command, starting at index 1: one
            // unsigned byte for ops 1, 2 and 5, an unsigned 16-bit value for op 3, and a signed
            // 32-bit value for op 6.
            if (opCode == lastSendBytes[0]) {

                switch (opCode) {
                    case 0x01:
                        setParameter("telemetryEnabled",
                                Integer.toString(ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2))));
                        break;
                    case 0x02:
                        setParameter("globalstarReportingInterval",
                                Integer.toString(ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2))));
                        break;
                    case 0x03:
                        setParameter("geofenceSize",
                                Integer.toString(ByteUtils.readUInt16LE(Arrays.copyOfRange(lastSendBytes, 1, 3))));
                        break;
                    case 0x05:
                        setParameter("automaticReducedFixMode",
                                Integer.toString(ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2))));
                        break;
                    case 0x06:
                        setParameter("weeklyMessageTOWOffset",
                                Integer.toString(ByteUtils.readInt32LE(Arrays.copyOfRange(lastSendBytes, 1, 5))));
                        break;
                }
            } else {
                Log.d(TAG, "handleTelematicsControlPointUpdate - Success but op codes do not match!");
            }
        }
        return resultCode.getCode();
    }

    /**
     * Decodes the telematics status characteristic, which must be at least twenty bytes: present
     * flags (bytes 0–1), fault flags (2–3), a fail count at byte 11, a send time as 32-bit epoch
     * seconds (12–15), and two 16-bit distances (16–17 and 18–19).
     */
    private void handleTelematicsStatus(byte[] data) {
        if (data.length < 20) {
            return;
        }
        int idx = 0;
        int part = idx;
        idx += 2;

        int flags = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));
        Set<TelemetryFlagDecoder.PresentFlags> presentFlags = new TelemetryFlagDecoder().decodePresent(flags);

        setParameter("globalstarPresent", (presentFlags.contains(TelemetryFlagDecoder.PresentFlags.GLOBALSTAR_PRESENT)?1:0) + "");
        setParameter("gsmPresent", (presentFlags.contains(TelemetryFlagDecoder.PresentFlags.GSM_PRESENT)?1:0) + "");
        setParameter("reducedFixModeEnabled", (presentFlags.contains(TelemetryFlagDecoder.PresentFlags.REDUCED_FIX_MODE_ENABLED)?1:0) + "");

        part = idx;
        idx += 2;

        flags = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));
        Set<TelemetryFlagDecoder.FaultFlags> faultFlags = new TelemetryFlagDecoder().decodeFaults(flags);

        setParameter("globalstarFault", (faultFlags.contains(TelemetryFlagDecoder.FaultFlags.GLOBALSTAR_FAULT)?1:0) + "");
        setParameter("gsmFault", (faultFlags.contains(TelemetryFlagDecoder.FaultFlags.GSM_FAULT)?1:0) + "");
        setParameter("geofenceFault", (faultFlags.contains(TelemetryFlagDecoder.FaultFlags.GEOFENCE_FAULT)?1:0) + "");

        // Bytes 4..10 are skipped
        part = idx + 7;
        idx += 8;

        // With idx at 4, part becomes 11 and idx becomes 12, so the fail count is the single byte
        // at offset 11.
        long globalstarFailCount = ByteUtils.readUInt8(Arrays.copyOfRange(data, part, idx));
        setParameter("globalstarFailCount", "" + globalstarFailCount);

        part = idx;
        idx += 4;
        long globalstarMessageSendTime = ByteUtils.readUInt32LE(Arrays.copyOfRange(data, part, idx));
        // The send time is unsigned epoch seconds, formatted as a date.
        setParameter("globalstarMessageSendTime", "" + DateUtils.formatDate(DateUtils.fromEpochSeconds(globalstarMessageSendTime)));

        part = idx;
        idx += 2;
        int distanceGeofenceCenter = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));
        // 0xFFFF marks a distance with no value and is shown as "-"; any other raw value is stored
        // as a plain number.
        setParameter("distanceFromGeofenceCenter", "" + (distanceGeofenceCenter == 0xFFFF ? "-" : ("" + distanceGeofenceCenter)));

        part = idx;
        idx += 2;
        int distanceGeofenceShiftedCenter = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));
        setParameter("distanceFromGeofenceShiftedCenter", "" + (distanceGeofenceShiftedCenter == 0xFFFF ? "-" : ("" + distanceGeofenceShiftedCenter)));
    }

    /**
     * Needs twenty bytes holding five unsigned 32-bit little-endian fields: uptime, operating
     * time, last transition time as epoch seconds, and two energy totals. Shorter data changes
     * nothing.
     */
    private void handleOperatingTimes(byte[] data) {

        if(data.length >= 20) {
            int part = 0;
            setParameter("upTime", "" + ByteUtils.readUInt32LE(Arrays.copyOfRange(data, part, part + 4)));
            part += 4;
            setParameter("operatingTime", "" + ByteUtils.readUInt32LE(Arrays.copyOfRange(data, part, part + 4)));
            part += 4;
            setParameter("lastTransitionTime", "" + DateUtils.formatDate(DateUtils.fromEpochSeconds(ByteUtils.readUInt32LE(Arrays.copyOfRange(data, part, part + 4)))));
            part += 4;
            // Energy comes in thousandths: 12345 becomes "12.345".
            setParameter("inputEnergy", "" + (float) ByteUtils.readUInt32LE(Arrays.copyOfRange(data, part, part + 4)) / 1000.0f);
            part += 4;
            setParameter("prevDaysInputEnergy", "" + (float) ByteUtils.readUInt32LE(Arrays.copyOfRange(data, part, part + 4)) / 1000.0f);
        }
    }

    /**
     * Packs two flags into one number with flagOne as bit 0 and flagTwo as bit 1: flagTwo alone
     * gives 2, and both give 3.
     */
    private int combineFlagBits(Set<TelemetryFlagDecoder.TelemetryFlags> statusFlags, TelemetryFlagDecoder.TelemetryFlags flagOne,
                                TelemetryFlagDecoder.TelemetryFlags flagTwo) {
        int ret = statusFlags.contains(flagOne) ? 1 : 0;
        ret += statusFlags.contains(flagTwo) ? 2 : 0;
        return ret;
    }

    /**
     * Scales a value in 1e-7 degree units to degrees as a double. Its string form switches to
     * exponent notation below 0.001 degrees; for example, 5000 gives "5.0E-4".
     */
    private double toCoordinate(int coord) {
        double divisor = Math.pow(10, 7);
        return coord / divisor;
    }

    // Inserts the decimal point seven digits from the right, with a zero before it below one
    // degree: -5000000 gives "-0.5000000"
    private String formatCoordinate(int coord) {
        return BigDecimal.valueOf(coord, 7).toPlainString();
    }

    /**
     * Flattens off/on pairs into one plus-separated list: [(0.5, 1.0), (0.5, 2.5)] gives
     * "0.5+1.0+0.5+2.5", and an empty list gives an empty string.
     */
    private String flashPatternToString(ArrayList<Pair<Float, Float>> flashPattern) {
        String result = "";
        for (int i = 0; i < flashPattern.size(); ++i) {
            if (result.length() > 0) {
                result += "+";
            }
            result += (flashPattern.get(i).first) + "+";
            result += (flashPattern.get(i).second);
        }
        return result;
    }

    /**
     * Names listed for this product code in the ignored-properties asset.
     */
    private List<String> getIgnoredProperties(int deviceType) {
        return readPropertyList(deviceType, "ignored_properties.json");
    }

    /**
     * Reads a bundled JSON asset whose keys are product codes in decimal and whose values are
     * arrays of parameter names. A missing key yields an empty list. A JSON parse failure is
     * printed and also yields an empty list.
     */
    private List<String> readPropertyList(int deviceType, String prop) {
        String json = AppUtils.readAssetText(context, prop);
        List<String> props = new ArrayList<>();
        try {
            JSONObject params = new JSONObject(json);
            String deviceCode = Integer.toString(deviceType);
            if (params.has(deviceCode)) {
                JSONArray propsJson = params.getJSONArray(deviceCode);
                for (int n = 0; n < propsJson.length(); ++n) {
                    props.add(propsJson.optString(n));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Names listed for this product code in the read-only asset.
     */
    private List<String> getReadOnlyProperties(int deviceType) {
        return readPropertyList(deviceType, "readonly_properties.json");
    }

    /**
     * Decodes the settings characteristic, which must be at least fourteen bytes and starts with a
     * 16-bit config flag word. Devices that are legacy and support the new protocol read
     * impact-detection fields after the flags. All others read flash code, intensity, transition
     * levels, the dated shutdown range and UTC time. The same condition decides whether the flag
     * word reports impact detection or dated shutdown.
     */
    private void handleConfig(byte[] data) {
        if (data.length >= 14) {
            int idx = 0;
            int part = idx;
            idx += 2;
            int flags = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));
            Set<DeviceFlagDecoder.ConfigFlags> configFlags = new DeviceFlagDecoder().decodeConfig(flags);

            boolean flag1 = configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_MODE1);
            boolean flag2 = configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_MODE2);
            boolean flag3 = configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_MODE3);
            // The three mode flags map to 0 when none is set, 1 for MODE1 alone, 2 for MODE2
            // alone, 3 for MODE1 with MODE2, and 4 for every other combination, which covers any
            // with MODE3 set.
            int modeValue = 0;
            if (!flag1 && !flag2 && !flag3) modeValue = 0;
            else modeValue = flag1 && !flag2 && !flag3 ? 1 : (
                    !flag1 && flag2 && !flag3 ? 2 : (
                            flag1 && flag2 && !flag3 ? 3 : 4
                    )
            );
            setParameter("mode", modeValue + "");

            setParameter("alcEnabled", (configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_ALC_ENABLED)?1:0) + "");
            if(device.isLegacyType&&device.supportsNewProtocol)
            {
                setParameter("impactDetectionEnabled", (configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_IMPACT_DETECTION_ENABLED)?1:0) + "");
            }
            else {
                setParameter("datedShutdownEnabled", (configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_DATED_SHUTDOWN_ENABLED) ? 1 : 0) + "");
            }

            // Sync type and charger state use the same two-bit scheme: the first flag alone is 1,
            // the second alone is 2, and both are 3.
            int syncTypeValue = 0;
            flag1 = configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_SYNC_TYPE_1);
            flag2 = configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_SYNC_TYPE_2);
            if (flag1 && flag2) syncTypeValue = 3;
            else if (!flag1 && flag2) syncTypeValue = 2;
            else if (flag1) syncTypeValue = 1;
            setParameter("syncType", syncTypeValue + "");

            setParameter("transitionState", (configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_TRANSITION_STATE) ? 1 : 0) + "");
            setParameter("chargedInLast12Hours", (configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_CHARGED_IN_LAST_12_HOURS)?1:0) + "");

            int chargerStateValue = 0;
            flag1 = configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_CHARGER_STATE1);
            flag2 = configFlags.contains(DeviceFlagDecoder.ConfigFlags.CONFIG_CHARGER_STATE2);
            if (flag1 && flag2) chargerStateValue = 3;
            else if (!flag1 && flag2) chargerStateValue = 2;
            else if (flag1) chargerStateValue = 1;

            setParameter("chargerState", chargerStateValue + "");
            if(device.isLegacyType&&device.supportsNewProtocol)
            {
                // Impact layout after the flags: A coefficient (byte 2), B coefficient (3),
                // threshold (4–5), peak count (6), max impact (7–8), last impact (9–10), last
                // impact time as signed epoch seconds (11–14), and count (15).
                part = idx;
                idx += 1;
                setParameter("impactDetectionFilterACoefficient", ByteUtils.readUInt8(Arrays.copyOfRange(data, part, idx)) +"");

                part = idx;
                idx += 1;
                setParameter("impactDetectionFilterBCoefficient", ByteUtils.readUInt8(Arrays.copyOfRange(data, part, idx)) +"");

                part = idx;
                idx += 2;
                setParameter("impactDetectionThreshold", ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) +"");

                part = idx;
                idx += 1;
                setParameter("impactDetectionPeakCount", ByteUtils.readUInt8(Arrays.copyOfRange(data, part, idx)) +"");

                part = idx;
                idx += 2;
                setParameter("impactMaxImpactRecorded", ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) +"");

                part = idx;
                idx += 2;
                setParameter("impactLastImpactValueRecorded", ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) +"");

                part = idx;
                idx += 4;
                setParameter("impactLastImpactRecordedTimestamp", DateUtils.formatDate(DateUtils.fromEpochSeconds(ByteUtils.readInt32LE(Arrays.copyOfRange(data, part, idx)))));

                part = idx;
                idx += 1;
                // The impact count is optional and is read only when the data reaches its offset.
                if (data.length > part) {
                    setParameter("impactNumberOfImpactsRecorded", ByteUtils.readUInt8(Arrays.copyOfRange(data, part, idx)) +"");
                }

                // The reset-stats entry takes the test-lantern button label as its value.
                setParameter("impactResetStats", context.getString(R.string.button_test_lantern));
            }
            else {
                int flashCode = 0;
                {
                    part = idx;
                    idx += 2;
                    flashCode = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));

                    // For 999, a read of the secondary settings is queued; that payload later
                    // arrives in handleFlashPattern, which builds and publishes the pattern
                    // signal.
                    if(flashCode == 999)
                    {
                        // 999 is the custom flash code
                        device.queueReadSecondary();
                    }

                    // The signal list receives the selection before the parameter value is set.
                    getFlashSignal().selectSignalByIndex(flashCode);
                    setParameter("flashCode", Integer.toString(flashCode));
                }

                part = idx;
                idx += 2;
                // Intensity is sent in tenths and divided as an integer, which drops the fraction:
                // 125 becomes "12".
                setParameter("effectiveIntensity", "" + ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) / 10);

                part = idx;
                idx += 2;
                setParameter("duskTransitionLevel", "" + ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)));

                part = idx;
                idx += 2;
                setParameter("dawnTransitionLevel", "" + ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)));

                part = idx;
                idx += 2;
                // Each date is two signed bytes joined with a dot, so bytes 15 and 3 give "15.3";
                // the lantern control point handler later splits on that dot to replace one half.
                setParameter("datedShutdownStart", (int) data[part] + "." + data[part + 1]);

                part = idx;
                idx += 2;
                setParameter("datedShutdownEnd", (int) data[part] + "." + data[part + 1]);

                part = idx;
                idx += 4;
                // UTC time is unsigned epoch seconds at offsets 14–17, formatted as a date.
                long utcDateTime = ByteUtils.readUInt32LE(Arrays.copyOfRange(data, part, idx));
                setParameter("utcDateTime", DateUtils.formatDate(DateUtils.fromEpochSeconds(utcDateTime)));
            }
        }
    }


    /**
     * Logs the failure and forwards the characteristic UUID, label, op code and result to the
     * device.
     */
    private void reportControlPointError(String uuid, int opCode, String operationLabel,
                                         ResultCode resultCode) {
        Log.e(TAG, "Control Point Error: " + uuid + " " + opCode + " " + operationLabel + " " + resultCode);
        device.notifyControlPointError(uuid, operationLabel, opCode, resultCode);
    }

    // Pairs of 16-bit off/on durations in milliseconds; a zero or over-range value ends the pattern
    private void handleFlashPattern(byte[] data) {
        // Each four-byte step reads an off time and then an on time, both divided by 1000. When
        // fewer than two bytes remain, both are taken as zero, which ends the pattern. When only
        // two or three remain, copyOfRange fills the missing bytes of the on time with zeros.
        ArrayList<Pair<Float, Float>> flashPattern = new ArrayList<>();

        float offDuration;
        float onDuration;
        for (int i = 0; i <= data.length; i += 4) {
            if (i + 2 <= data.length) {
                offDuration = (float) ByteUtils.readUInt16LE(Arrays.copyOfRange(data, i, i + 2)) / 1000.0f;
                onDuration = (float) ByteUtils.readUInt16LE(Arrays.copyOfRange(data, i + 2, i + 4)) / 1000.0f;
            } else {
                onDuration = offDuration = 0.0f;
            }

            // Durations above 60 seconds are treated as zero, so they also end the pattern.
            offDuration = (offDuration > 60.0f ? 0.0f : offDuration);
            onDuration = (onDuration > 60.0f ? 0.0f : onDuration);
            if (offDuration == 0.0f || onDuration == 0.0f) {
                // If the very first pair ends the pattern, a default pair of 1.0 and 1.0 is used,
                // so the published custom signal is not empty.
                if (i == 0) {
                    Pair<Float, Float> pair = Pair.create(1.0f, 1.0f);
                    if (pair != null) {
                        flashPattern.add(pair);
                    }
                }
                // The collected pairs are published as the custom signal with code 999, the same
                // code handleConfig uses to request this data; bytes after a terminating pair are
                // never read.
                String strCode = "Custom";
                FlashSignal signal = new FlashSignal(999, strCode,
                        FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_CUSTOM, flashPatternToString(flashPattern));
                // Listeners and the device are notified directly, without going through
                // updateParameter.
                getFlashSignal().setFlashSignal(signal, false);
                getFlashSignal().notifyListener();
                this.device.notifyParameterValue(getFlashSignal());
                return;
            }
            Pair<Float, Float> pair = Pair.create(offDuration, onDuration);
            if (pair != null) {
                flashPattern.add(pair);
            }
        }
        return;
    }

    /**
     * Decodes the hardware info characteristic: a 16-bit flag word, then the product table at byte
     * 2 and the LED colour at byte 3, both read as signed bytes. Nothing is set unless at least
     * four bytes arrived.
     */
    private void handleHardware(byte[] data) {
        {
            int idx = 0;
            int part = idx;
            idx += 2;
            int flags = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx));

            if (data.length >= 4) {
                Set<DeviceFlagDecoder.StatusFlags> statusFlags = new DeviceFlagDecoder().decodeStatus(flags);

                // The wireless mode comes from BleUtils.wirelessModeFromFlags, applied to the
                // decoded flag set.
                setParameter("wireless", BleUtils.wirelessModeFromFlags(statusFlags) + "");
                setParameter("GPS", (statusFlags.contains(DeviceFlagDecoder.StatusFlags.HW_GPS) ? 1 : 0) + "");

                // Charge port uses the two-bit scheme: PORT1 alone is 1, PORT2 alone is 2, both
                // are 3, and neither is 0.
                int chargePortValue = 0;
                boolean flag1 = statusFlags.contains(DeviceFlagDecoder.StatusFlags.HW_CHARGE_PORT1);
                boolean flag2 = statusFlags.contains(DeviceFlagDecoder.StatusFlags.HW_CHARGE_PORT2);
                if (flag1 || flag2) {
                    if (flag1 && !flag2) chargePortValue = 1;
                    else if (!flag1) chargePortValue = 2;
                    else chargePortValue = 3;
                }
                setParameter("chargePort", chargePortValue + "");

                setParameter("IR", (statusFlags.contains(DeviceFlagDecoder.StatusFlags.HW_IR)?1:0) + "");
                setParameter("switch", (statusFlags.contains(DeviceFlagDecoder.StatusFlags.HW_SWITCH)?1:0) + "");

                int chassisColourValue = 0;
                flag1 = statusFlags.contains(DeviceFlagDecoder.StatusFlags.HW_CHASSIS_COLOUR1);
                flag2 = statusFlags.contains(DeviceFlagDecoder.StatusFlags.HW_CHASSIS_COLOUR2);
                boolean flag3 = statusFlags.contains(DeviceFlagDecoder.StatusFlags.HW_CHASSIS_COLOUR3);
                // Chassis colour uses the same three-flag mapping as the mode in handleConfig: any
                // combination outside the first four gives 4.
                if (!flag1 && !flag2 && !flag3) chassisColourValue = 0;
                else chassisColourValue = flag1 && !flag2 && !flag3 ? 1 : (
                            !flag1 && flag2 && !flag3 ? 2 : (
                                flag1 && flag2 && !flag3 ? 3 : 4
                            )
                    );

                setParameter("chassisColour", chassisColourValue + "");

                part = idx;
                idx += 1;
                setParameter("productTable", (int) data[part] + "");

                part = idx;
                idx += 1;
                setParameter("ledColour", (int) data[part] + "");
            }
        }
    }

    /**
     * Reads the permitted intensity range from the primary settings as two unsigned 16-bit values
     * in tenths, divided as integers before they become floats: 125 and 1000 give 12.0 and 100.0.
     */
    private void handleIntensityUpdate(byte[] data) {
        if (data.length >= 4) {
            int idx = 0;
            int part = idx;
            idx += 2;
            float minIntensity = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) / 10;
            part = idx;
            idx += 2;
            float maxIntensity = ByteUtils.readUInt16LE(Arrays.copyOfRange(data, part, idx)) / 10;
            ParameterDescriptor descriptor = descriptors.get("effectiveIntensity");
            if (descriptor != null) {
                // Both the live parameter and its descriptor get the new range. updateParameter
                // copies limits from the descriptor on every change, so changing only the
                // parameter would be undone by the next intensity value.
                DeviceParameter parameter = getParameter(descriptor.getIndex());
                parameter.setMinValue(minIntensity);
                parameter.setMaxValue(maxIntensity);

                descriptor.setMinValue(minIntensity);
                descriptor.setMaxValue(maxIntensity);
                descriptors.put(descriptor.getName(), descriptor);

                // The device is notified here even when the handler is not yet ready, unlike
                // values that pass through updateParameter.
                this.device.notifyParameterValue(parameter);
            }
        }
    }

    /**
     * Handles the main control point response: op code at index 1 and result at index 2. Returns 0
     * when the response is too short or nothing was sent; otherwise it returns the result code.
     * Failures are reported with a label chosen by op code. A success with a matching op code
     * applies the sent value to its parameter, while a mismatch is only logged.
     */
    private int handleLanternControlPointUpdate(byte[] data) {
        if (data.length < 3) {
            Log.w(TAG, "handleLanternControlPointUpdate response too short: " + data.length);
            return 0;
        }
        byte opCode = data[1];
        ResultCode resultCode = ResultCode.fromCode(ByteUtils.readUInt8(Arrays.copyOfRange(data, 2, 3)));

        if (lastSendBytes == null || lastSendBytes.length == 0) {
            Log.d(TAG, "handleLanternControlPointUpdate no lastSendBytes: " + resultCode);
            return 0;
        }

        if (resultCode != ResultCode.Success) {
            Integer errStringId = R.string.op_code_unknown;
            switch (opCode) {
                case 0x01:
                    // Op 1 uses a different mode label for legacy devices.
                    errStringId = (
                            this.device.isLegacyType ? R.string.parameter_name_mode_sbt : R.string.parameter_name_mode
                            );
                    break;
                case 0x02:
                    errStringId = R.string.parameter_name_flashcode;
                    break;
                case 0x03:
                    errStringId = R.string.parameter_name_effectiveintensity;
                    break;
                case 0x04:
                    errStringId = R.string.parameter_name_dusktransitionlevel;
                    break;
                case 0x05:
                    errStringId = R.string.parameter_name_dawntransitionlevel;
                    break;
                case 0x06:
                case 0x07:
                    errStringId = R.string.parameter_name_startup_date;
                    break;
                case 0x08:
                case 0x09:
                    errStringId = R.string.parameter_name_shutdown_date;
                    break;
                case 0x0A:
                    errStringId = R.string.parameter_name_datedshutdownenabled;
                    break;
                case 0x0B:
                    errStringId = R.string.parameter_name_synctype;
                    break;
                case 0x0C:
                    errStringId = R.string.parameter_name_flashcode;
                    break;
                case 0x0D:
                    errStringId = R.string.parameter_name_alcenabled;
                    break;
                case 0x0E:
                    errStringId = R.string.parameter_name_testmodeactive;
                    break;
                case 0x0F:
                    errStringId = R.string.op_code_date_time;
                    break;
                case 0x10:
                    errStringId = R.string.parameter_name_pincodeenabled;
                    break;
                case 0x11:
                    errStringId = R.string.parameter_name_pincode;
                    break;
                case 0x12:
                    errStringId = R.string.parameter_name_ble_device_name;
                    break;
                case 0x14:
                    errStringId = R.string.parameter_name_impactdetectionenabled;
                    break;
                case 0x15:
                    errStringId = R.string.parameter_name_impactdetectionfilteracoefficient;
                    break;
                case 0x16:
                    errStringId = R.string.parameter_name_impactdetectionfilterbcoefficient;
                    break;
                case 0x17:
                    errStringId = R.string.parameter_name_impactdetectionthreshold;
                    break;
                case 0x18:
                    errStringId = R.string.parameter_name_impactdetectionpeakcount;
                    break;
                case 0x19:
                    errStringId = R.string.parameter_name_impactresetstats;
                    break;
            }
            reportControlPointError(BleUuids.CONTROL_POINT.toString(), opCode, context.getString(errStringId), resultCode);
        } else {
            // Values are taken from the sent command starting at index 1: one unsigned byte for
            // most switches, and an unsigned 16-bit value for flash code, intensity, transition
            // levels and the PIN settings.
            if (opCode == lastSendBytes[0]) {
                switch (opCode) {
                    case 0x01:
                        setParameter("mode", Integer.toString(ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2))));
                        break;
                    case 0x02:
                        setParameter("flashCode", Integer.toString(ByteUtils.readUInt16LE(Arrays.copyOfRange(lastSendBytes, 1, 3))));
                        break;
                    case 0x03:
                        // The sent intensity is in tenths and is divided the same way as in
                        // handleConfig, so 125 is confirmed as "12".
                        setParameter("effectiveIntensity",
                                Integer.toString(ByteUtils.readUInt16LE(Arrays.copyOfRange(lastSendBytes, 1, 3)) / 10));
                        break;
                    case 0x04:
                        setParameter("duskTransitionLevel", Integer.toString(ByteUtils.readUInt16LE(Arrays.copyOfRange(lastSendBytes, 1, 3))));
                        break;
                    case 0x05:
                        setParameter("dawnTransitionLevel", Integer.toString(ByteUtils.readUInt16LE(Arrays.copyOfRange(lastSendBytes, 1, 3))));
                        break;
                    case 0x06:
                        // Ops 6 to 9 each change one half of a dated shutdown value: ops 6 and 8
                        // replace the part before the dot, and ops 7 and 9 the part after it. With
                        // datedShutdownStart at "15.3" and op 6 sending 20, the result is "20.3".
                        // These ops rely on the parameter already holding a dotted value from
                        // handleConfig.
                        int val = ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2));
                        int existingVal = Integer.parseInt(findParameterByName("datedShutdownStart").getValue().split("\\.")[1]);
                        setParameter("datedShutdownStart", Integer.toString(val) + "." + Integer.toString(existingVal));
                        break;
                    case 0x07:
                        existingVal = Integer.parseInt(findParameterByName("datedShutdownStart").getValue().split("\\.")[0]);
                        val = ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2));
                        setParameter("datedShutdownStart", Integer.toString(existingVal) + "." + Integer.toString(val));
                        break;
                    case 0x08:
                        val = ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2));
                        existingVal = Integer.parseInt(findParameterByName("datedShutdownEnd").getValue().split("\\.")[1]);
                        setParameter("datedShutdownEnd", Integer.toString(val) + "." + Integer.toString(existingVal));
                        break;
                    case 0x09:
                        existingVal = Integer.parseInt(findParameterByName("datedShutdownEnd").getValue().split("\\.")[0]);
                        val = ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2));
                        setParameter("datedShutdownEnd", Integer.toString(existingVal) + "." + Integer.toString(val));
                        break;
                    case 0x0A:
                        setParameter("datedShutdownEnabled", Integer.toString(ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2))));
                        break;
                    case 0x0B:
                        setParameter("syncType", Integer.toString(ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2))));
                        break;
                    case 0x0C:
                        // The pattern starts after the op code; copyOfRange extends the copy by
                        // one zero byte past the end of the sent bytes.
                        handleFlashPattern(Arrays.copyOfRange(lastSendBytes, 1, lastSendBytes.length + 1));
                        break;
                    case 0x0D:
                        setParameter("alcEnabled", Integer.toString(ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2))));
                        break;
                    case 0x0E:
                        setParameter("testModeActive", Integer.toString(ByteUtils.readUInt8(Arrays.copyOfRange(lastSendBytes, 1, 2))));
                        break;
                    case 0x0F:
                        long utcDateTime = ByteUtils.readUInt32LE(Arrays.copyOfRange(lastSendBytes, 1, 5));
                        setParameter("utcDateTime", DateUtils.formatDate(DateUtils.fromEpochSeconds(utcDateTime)));
                        break;
                    case 0x10:
                        setParameter("pincodeEnabled", Long.toString(
                                ByteUtils.readUInt16LE(Arrays.copyOfRange(lastSendBytes, 1, 3))
                        ));
                        break;
                    case 0x11:
                        int pin = ByteUtils.readUInt16LE(Arrays.copyOfRange(lastSendBytes, 1, 3));
                        StringBuilder stringBuilder = new StringBuilder();
                        // Uses the same four-digit zero padding as handlePincode.
                        String propertyValue = new Formatter(stringBuilder, Locale.US).format("%04d", pin).toString();
                        setParameter("pincode", propertyValue);
                        break;
                    case 0x12:
                        // The device name is the rest of the command, read as Latin-1 text.
                        setParameter("deviceName", ByteUtils.bytesToLatin1String(Arrays.copyOfRange(lastSendBytes, 1, lastSendBytes.length)));
                        break;
                    case 0x13:
                        // Op 0x13 changes no parameter here; it queues a read of the tertiary
                        // settings, whose data arrives as the device name.
                        device.queueReadTertiary();
                        break;
                }
            } else {
                Log.d(TAG, "handleLanternControlPointUpdate - Success but op codes do not match!");
            }

        }
        return resultCode.getCode();
    }

    /**
     * Builds the descriptor map from the params array in cmh_properties.json. Each entry needs
     * name, type, class, group, unit, page, min_limit and max_limit. A missing key throws, the
     * exception is printed, and loading stops, keeping only the descriptors already stored.
     * Calling this again replaces the whole map.
     */
    public void loadParameters() {
        descriptors = new HashMap<>(1);
        String json = AppUtils.readAssetText(context, "cmh_properties.json");
        try {
            JSONObject params = new JSONObject(json);
            JSONArray paramArray = params.getJSONArray("params");
            for (int n = 0; n < paramArray.length(); ++n) {
                JSONObject param = paramArray.getJSONObject(n);
                ParameterDescriptor descriptor = new ParameterDescriptor();
                String name = param.getString("name");
                String dataTypeCode = param.getString("type");
                descriptor.setName(name);
                descriptor.setDataType(DeviceParameterType.fromCode(dataTypeCode));
                descriptor.setPropertyClass(DeviceParameterClass.fromCode(param.getString("class")));

                String group = param.getString("group");
                // Legacy devices move parameters from group 1A into group 1B.
                if(this.device.isLegacyType&&group.equals("1A")){
                    group = "1B";
                }

                descriptor.setGroup(DeviceParameterGroup.fromCode(group));
                descriptor.setUnit(param.getString("unit"));
                descriptor.setPage(DeviceParameterPage.fromNumber(param.getInt("page")));
                // The index is the entry's position in the whole JSON array plus one, counted
                // before filtering, so the indices of kept descriptors can have gaps.
                descriptor.setIndex(n + 1);

                descriptor.setMinValue(param.getDouble("min_limit"));
                descriptor.setMaxValue(param.getDouble("max_limit"));

                // An entry becomes read-only through its own read_only flag or through the
                // product's read-only list.
                descriptor.setReadOnly(param.optBoolean("read_only") || readOnlyProperties.contains(name));
                descriptor.setEditorType(DeviceParameterEditorType.fromCode(param.optString("editor", "")));

                List<Integer> includeList = new ArrayList<>();
                if (param.has("include")) {
                    JSONArray includeArray = param.getJSONArray("include");
                    for (int i = 0; i < includeArray.length(); ++i) {
                        includeList.add(includeArray.optInt(i));
                    }
                }

                List<Integer> excludeList = new ArrayList<>();
                if (param.has("exclude")) {
                    JSONArray excludeArray = param.getJSONArray("exclude");
                    for (int i = 0; i < excludeArray.length(); ++i) {
                        excludeList.add(excludeArray.optInt(i));
                    }
                }

                // An entry is dropped if its name is ignored or the product code is excluded. An
                // empty include list admits every product; otherwise the product code must be
                // listed.
                if (!ignoredProperties.contains(name) && !excludeList.contains(device.productCode)
                        && (includeList.size() == 0 || includeList.contains(device.productCode))) {
                    descriptors.put(name, descriptor);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called with each control-point command before its response arrives. The array is
     * stored as given, not copied, so changing it afterwards changes what the response handlers
     * read.
     */
    public void setLastSendBytes(byte[] bytes) {
        lastSendBytes = bytes;
    }

    /**
     * Scans all parameters for the one named pincodeEnabled and returns whether its value is
     * nonzero. When no such parameter exists yet it returns true, so a PIN is assumed until the
     * events data has been decoded.
     */
    @Override
    public boolean isPinCodeRequired() {
        //Let's check if the device has pincode mode enabled or not...
        for(Map.Entry<Integer, IntegerParameter> entry : this.parametersByIndex.entrySet()) {
            DeviceParameter parameter = entry.getValue();
            if(parameter.getName().equals("pincodeEnabled")){
                return Integer.parseInt(parameter.getValue()) != 0;
            }
        }

        //Default to require
        return true;
    }

    /**
     * Returns the live map, so callers see limits that handleIntensityUpdate changes later.
     */
    public HashMap<String, ParameterDescriptor> getDescriptors() {
        return descriptors;
    }

    /**
     * Single entry point for characteristic data, routing by UUID to the matching decoder. Only
     * the three control points return a result code; every other characteristic, including unknown
     * ones, returns 0.
     */
    public int handleCharacteristicChanged(UUID characteristicsUUID, byte[] data) {
        if (characteristicsUUID.equals(BleUuids.LANTERN_STATUS)) {
            handleStatus(data);
        } else if (characteristicsUUID.equals(BleUuids.LANTERN_STATISTICS)) {
            handleOperatingTimes(data);
        } else if (characteristicsUUID.equals(BleUuids.LANTERN_SETTINGS)) {
            handleConfig(data);
        } else if (characteristicsUUID.equals(BleUuids.CONTROL_POINT)) {
            return handleLanternControlPointUpdate(data);
        } else if (characteristicsUUID.equals(BleUuids.SECONDARY_SETTINGS)) {
            handleFlashPattern(data);
        } else if (characteristicsUUID.equals(BleUuids.EXTENDED_STATUS)) {
            // Extended status, like the name and revision characteristics below, is stored whole
            // as Latin-1 text.
            setParameter("ledBinCode", ByteUtils.bytesToLatin1String(data));
        } else if (characteristicsUUID.equals(BleUuids.LANTERN_EVENTS)) {
            handlePincode(data);
        } else if (characteristicsUUID.equals(BleUuids.MANUFACTURER_NAME)) {
            setParameter("manufacturerName", ByteUtils.bytesToLatin1String(data));
        } else if (characteristicsUUID.equals(BleUuids.MODEL_NUMBER)) {
            setParameter("modelName", ByteUtils.bytesToLatin1String(data));
        } else if (characteristicsUUID.equals(BleUuids.SERIAL_NUMBER)) {
            setParameter("serialNumber", ByteUtils.bytesToLatin1String(data));
        } else if (characteristicsUUID.equals(BleUuids.HARDWARE_REVISION)) {
            setParameter("hardwareRevision", ByteUtils.bytesToLatin1String(data));
        } else if (characteristicsUUID.equals(BleUuids.FIRMWARE_REVISION)) {
            setParameter("firmwareRevision", ByteUtils.bytesToLatin1String(data));
        } else if (characteristicsUUID.equals(BleUuids.SOFTWARE_REVISION)) {
            setParameter("softwareRevision", ByteUtils.bytesToLatin1String(data));
        } else if (characteristicsUUID.equals(BleUuids.PRIMARY_SETTINGS)) {
            handleIntensityUpdate(data);
        } else if (characteristicsUUID.equals(BleUuids.TERTIARY_SETTINGS)) {
            // Tertiary settings carry the device name, the same parameter that control point op
            // 0x12 confirms.
            setParameter("deviceName", ByteUtils.bytesToLatin1String(data));
        } else if (characteristicsUUID.equals(BleUuids.LANTERN_INFO)) {
            handleHardware(data);
        } else if (characteristicsUUID.equals(BleUuids.LOCATION_DATA)) {
            handleGpsLocation(data);
        } else if (characteristicsUUID.equals(BleUuids.LOCATION_CONTROL_POINT)) {
            return handleStaticLocationResponse(data);
        } else if (characteristicsUUID.equals(BleUuids.TELEMATICS_STATUS)) {
            handleTelematicsStatus(data);
        } else if (characteristicsUUID.equals(BleUuids.TELEMATICS_SETTINGS)) {
            handleTelematicsSettings(data);
        } else if (characteristicsUUID.equals(BleUuids.TELEMATICS_REPORT)) {
            handleWeeklyMessageOffset(data);
        } else if (characteristicsUUID.equals(BleUuids.TELEMATICS_CONTROL_POINT)) {
            return handleTelematicsControlPointUpdate(data);
        } else {
            Log.w(TAG, "Unhandled characteristics in onCharacteristicChanged() with id: " + characteristicsUUID);
        }
        return 0;
    }
}
