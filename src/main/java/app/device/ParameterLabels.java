/*
 * Turns raw device parameter data into user-facing text through Android string resources.
 * Parameter and group names are looked up by resource names built from the parameter. Enum values
 * arrive as integer strings and are mapped through per-type switch tables, and event ids are
 * mapped by page and id. getEnumLabel is the entry point for most enum types: it dispatches on
 * DeviceParameterType to private helpers, each of which parses the value with parseEnumValue and
 * switches on the result. Failed lookups log a warning and fall back to the raw name, an empty
 * string or a generic resource string, and the class also holds a numeric-string check and a
 * murmur3-based password hash.
 */
package app.device;

import android.content.Context;
import android.util.Log;

import app.lib.util.hashing.Hashing;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterType;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Holds only static methods and a log tag, so nothing is shared between calls; every method except
 * isNumeric, hashPassword, parseEnumValue and murmur3Hex needs a Context for its resource lookups.
 */
public class ParameterLabels
{
    private static final String LOG_TAG = "ParameterLabels";

    /**
     * Resolves a parameter's display name in up to two resource lookups: a device-type-specific
     * variant first, then the generic name, and finally the parameter's own name when neither
     * resource exists.
     */
    public static String getLocalizedParameterName(Context context, DeviceParameter p, int deviceType)
    {
        // Only deviceType 32 adds the suffix; for every other value the first lookup and the
        // fallback lookup use the same name, so a miss is simply repeated.
        String sbtSuffix = (deviceType == 32) ? "_sbt" : "";
        // Lowercasing with Locale.US keeps the device locale's casing rules from changing letters;
        // then spaces and hyphens become underscores. For example "Flash Rate-Max" becomes
        // "parameter_name_flash_rate_max". Other punctuation is kept, so names that contain it
        // fail the lookup and fall back to the raw name.
        String parameterNameStringId = "parameter_name_" + p.getName().toLowerCase(Locale.US).replace(' ', '_').replace('-', '_');
        // getIdentifier returns 0 when no string resource of that name exists in this package,
        // which is what the branch below tests; with deviceType 32 the example above first tries
        // "parameter_name_flash_rate_max_sbt".
        int resourceId = context.getResources().getIdentifier(parameterNameStringId + sbtSuffix, "string", context.getPackageName());
        // Falling back to the generic name means a _sbt resource only has to exist for names whose
        // text differs on that device type.
        if (resourceId == 0)
        {
            resourceId = context.getResources().getIdentifier(parameterNameStringId, "string", context.getPackageName());
            if (resourceId == 0)
            {
                Log.w(LOG_TAG, "Localized string resource id missing for parameter id '" + parameterNameStringId + "' name: " + p.getName());
                // The unlocalized name is returned so the caller still gets readable text instead
                // of an empty string.
                return p.getName();
            }
            else
            {
                return context.getString(resourceId);
            }
        }
        else
        {
            return context.getString(resourceId);
        }
    }

    /**
     * Accepts only a whole-string plain decimal: an optional leading minus, digits, and optionally
     * a dot followed by at least one digit. "-3" and "2.50" pass, while "+3", ".5", "3.", "1e3"
     * and "" fail; a null argument throws because matches is called on it.
     */
    public static boolean isNumeric(String str)
    {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    /**
     * The password is hashed and uppercased on its own, then the combined string is hashed and
     * uppercased again; the salt goes through murmur3Hex only once, as part of the combined string.
     * toUpperCase() uses the default locale.
     */
    public static String hashPassword(String password, String salt)
    {
        password = murmur3Hex(password).toUpperCase();

        // The outer hash covers the uppercased inner digest followed by the salt, so changing the
        // concatenation order or either case conversion changes every result.
        return murmur3Hex(password + salt).toUpperCase();
    }

    /**
     * Shared by every enum label helper. It logs and returns -1 when the text is not a valid int,
     * including null, for which Integer.parseInt also throws NumberFormatException. No helper has
     * a case for -1, so unparsable input always lands in the helper's default branch.
     */
    private static int parseEnumValue(String value)
    {
        int result = -1;
        try
        {
            // Integer.parseInt accepts only an optional sign and digits, so "1.0" or " 1" are
            // rejected and become -1.
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            Log.e(LOG_TAG, "NumberFormatException while parsing enum string: " + value);
        }
        return result;
    }

    /**
     * Hashes the string with murmur3_32(0) using the US-ASCII charset and returns the hash
     * result's string form; hashPassword uppercases that form, so its letter case does not matter
     * there.
     */
    public static String murmur3Hex(String data)
    {
        return Hashing.murmur3_32(0).hashString(data, Charset.forName("US-ASCII")).toString();
    }

    /**
     * @param type parameter enum type
     * @param value value as int string
     * @return localized label, or an empty string for an unknown type or value
     */
    public static String getEnumLabel(Context context, DeviceParameterType type, String value)
    {
        // Each case forwards to one private helper that parses the value and maps it to a resource
        // string. getScanColourLabel and getScanModeLabel are not reached from here and are called
        // directly.
        switch (type)
        {
            case DEVICE_PARAMETER_TYPE_CHARGING_MODE:
                return getChargingModeLabel(context, value);
            case DEVICE_PARAMETER_TYPE_LANTERN_TYPE:
                return getLanternTypeLabel(context, value);
            case DEVICE_PARAMETER_TYPE_HW_CHARGE_PORT:
                return getChargePortLabel(context, value);
            case DEVICE_PARAMETER_TYPE_HW_CHASSIS_COLOUR:
                return getChassisColourLabel(context, value);
            case DEVICE_PARAMETER_TYPE_HW_INSTALLED:
                return getInstalledLabel(context, value);
            case DEVICE_PARAMETER_TYPE_HW_LED_COLOUR:
                return getLedColourLabel(context, value);
            case DEVICE_PARAMETER_TYPE_HW_PRODUCT_TABLE:
                return getProductTableLabel(context, value);
            case DEVICE_PARAMETER_TYPE_HW_WIRELESS:
                return getWirelessLabel(context, value);
            case DEVICE_PARAMETER_TYPE_LIGHT_MODE:
                return getLightModeLabel(context, value);
            case DEVICE_PARAMETER_TYPE_MODE:
                return getModeLabel(context, value);
            case DEVICE_PARAMETER_TYPE_SYNC_TYPE:
                return getSyncTypeLabel(context, value);
            case DEVICE_PARAMETER_TYPE_SYNC_SETTING:
                return getSyncSettingsLabel(context, value);
            case DEVICE_PARAMETER_TYPE_YES_NO:
                return getYesNoLabel(context, value);
            case DEVICE_PARAMETER_TYPE_MODE_SBT:
                return getSbtModeLabel(context, value);
            case DEVICE_PARAMETER_TYPE_CHARGER_STATE:
                return getChargerStateLabel(context, value);
            case DEVICE_PARAMETER_TYPE_TRANSITION_STATE:
                return getTransitionStateLabel(context, value);
            case DEVICE_PARAMETER_TYPE_GPS_FIX:
                return getGpsFixLabel(context, value);
            case DEVICE_PARAMETER_TYPE_GPS_STATE:
                return getGpsStateLabel(context, value);
            case DEVICE_PARAMETER_TYPE_TELEMETRY_ENABLED:
                return getTelemetryEnabledLabel(context, value);
            case DEVICE_PARAMETER_TYPE_GLOBALSTAR_REPORTING_INTERVAL:
                return getGlobalstarIntervalLabel(context, value);
            case DEVICE_PARAMETER_TYPE_GLOBALSTAR_TX_CHANNEL:
                return getGlobalstarTxChannelLabel(context, value);
            default:
                // Types without a label table log a warning and fall through to the empty string
                // below.
                Log.w(LOG_TAG, "Unknown enum parameter type: " + type);
        }
        return "";
    }

    /**
     * Value 0 shares the enum_not_installed text with getInstalledLabel and getWirelessLabel.
     */
    private static String getChargePortLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_not_installed);
            case 1:
                return context.getString(R.string.enum_charge_port_barrel);
            case 2:
                return context.getString(R.string.enum_charge_port_military);
            case 3:
                return context.getString(R.string.enum_charge_port_gland);
            default:
                Log.w(LOG_TAG, "Unknown enum Charge Port: " + value);
                return "";
        }
    }

    /**
     * Values 0 to 3 map to off, bulk, cyclic and float; anything else, including unparsable text,
     * logs and returns an empty string.
     */
    private static String getChargerStateLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_charger_off);
            case 1:
                return context.getString(R.string.enum_charger_bulk);
            case 2:
                return context.getString(R.string.enum_charger_cyclic);
            case 3:
                return context.getString(R.string.enum_charger_float);
            default:
                Log.w(LOG_TAG, "Unknown enum Wireless: " + value);
                return "";
        }
    }

    /**
     * Only two values are defined: 0 for on/off and 1 for PWM charging.
     */
    private static String getChargingModeLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_name_charging_mode_on_off);
            case 1:
                return context.getString(R.string.enum_name_charging_mode_pwm_charging);
            default:
                Log.w(LOG_TAG, "Unknown enum Charging mode: " + value);
                return "";
        }
    }

    /**
     * Reuses the general colour strings, so chassis values 0 and 3 show the same text as LED
     * colour values 0 and 4.
     */
    private static String getChassisColourLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_colour_none);
            case 1:
                return context.getString(R.string.enum_colour_grey);
            case 2:
                return context.getString(R.string.enum_colour_olive);
            case 3:
                return context.getString(R.string.enum_colour_yellow);
            default:
                Log.w(LOG_TAG, "Unknown enum Chassis Colour: " + value);
                return "";
        }
    }

    /**
     * Values 0, 1 and 2 map to no fix, 2D fix and 3D fix.
     */
    private static String getGpsFixLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_GPS_no_fix);
            case 1:
                return context.getString(R.string.enum_GPS_2D_fix);
            case 2:
                return context.getString(R.string.enum_GPS_3D_fix);
            default:
                Log.w(LOG_TAG, "Unknown enum Wireless: " + value);
                return "";
        }
    }

    /**
     * Values 0 to 3 map to off, tracking, locked and paused.
     */
    private static String getGpsStateLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_GPS_state_off);
            case 1:
                return context.getString(R.string.enum_GPS_state_tracking);
            case 2:
                return context.getString(R.string.enum_GPS_state_locked);
            case 3:
                return context.getString(R.string.enum_GPS_state_paused);
            default:
                Log.w(LOG_TAG, "Unknown enum Wireless: " + value);
                return "";
        }
    }

    /**
     * Unlike most helpers, the default branch returns an empty string without logging, as do the
     * tx-channel and telemetry helpers.
     */
    private static String getGlobalstarIntervalLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_globalstar_reporting_interval_transition_based);
            case 1:
                return context.getString(R.string.enum_globalstar_reporting_interval_daily);
            case 2:
                return context.getString(R.string.enum_globalstar_reporting_interval_weekly);
            default:
                return "";
        }
    }

    /**
     * Values 0 to 3 map to channels A to D; any other value silently gives an empty string.
     */
    private static String getGlobalstarTxChannelLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_globalstar_tx_channel_a);
            case 1:
                return context.getString(R.string.enum_globalstar_tx_channel_b);
            case 2:
                return context.getString(R.string.enum_globalstar_tx_channel_c);
            case 3:
                return context.getString(R.string.enum_globalstar_tx_channel_d);
            default:
                return "";
        }
    }

    /**
     * A two-value table whose 0 text is shared with the charge port and wireless tables.
     */
    private static String getInstalledLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_not_installed);
            case 1:
                return context.getString(R.string.enum_installed);
            default:
                Log.w(LOG_TAG, "Unknown enum Installed: " + value);
                return "";
        }
    }

    /**
     * Values 0, 1 and 2 map to stand-alone, primary and standby.
     */
    private static String getLanternTypeLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_name_lantern_type_stand_alone);
            case 1:
                return context.getString(R.string.enum_name_lantern_type_primary);
            case 2:
                return context.getString(R.string.enum_name_lantern_type_standby);
            default:
                Log.w(LOG_TAG, "Unknown enum LAntern type: " + value);
                return "";
        }
    }

    /**
     * Uses the same numbering as getScanColourLabel but resolves the general colour strings
     * instead of the scan-specific ones.
     */
    private static String getLedColourLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_colour_none);
            case 1:
                return context.getString(R.string.enum_colour_white);
            case 2:
                return context.getString(R.string.enum_colour_green);
            case 3:
                return context.getString(R.string.enum_colour_red);
            case 4:
                return context.getString(R.string.enum_colour_yellow);
            case 5:
                return context.getString(R.string.enum_colour_blue);
            case 6:
                return context.getString(R.string.enum_colour_red_green);
            case 7:
                return context.getString(R.string.enum_colour_white_yellow);
            default:
                Log.w(LOG_TAG, "Unknown enum LED Colour: " + value);
                return "";
        }
    }

    /**
     * Values 0 to 3 map to photocell, forced idle, forced active and day lantern.
     */
    private static String getLightModeLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_name_light_mode_photocell);
            case 1:
                return context.getString(R.string.enum_name_light_mode_forced_idle);
            case 2:
                return context.getString(R.string.enum_name_light_mode_forced_active);
            case 3:
                return context.getString(R.string.enum_name_light_mode_day_lantern);
            default:
                Log.w(LOG_TAG, "Unknown enum Light mode: " + value);
                return "";
        }
    }

    /**
     * Covers values 0 to 4; getSbtModeLabel reuses entries 0, 3 and 4 of this table with the same
     * strings.
     */
    private static String getModeLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_mode_automatic);
            case 1:
                return context.getString(R.string.enum_mode_off);
            case 2:
                return context.getString(R.string.enum_mode_continuous);
            case 3:
                return context.getString(R.string.enum_mode_storage);
            case 4:
                return context.getString(R.string.enum_mode_hw_off);
            default:
                Log.w(LOG_TAG, "Unknown enum mode: " + value);
                return "";
        }
    }

    /**
     * Known values are 0 to 5, 32, 64, 65 and 128 to 132. Unlike the other tables, any other
     * value, including -1 from unparsable text, returns the unknown-product string rather than an
     * empty one, and nothing is logged.
     */
    private static String getProductTableLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_product_table_M660_4V19L);
            case 1:
                return context.getString(R.string.enum_product_table_M660_4V38L);
            case 2:
                return context.getString(R.string.enum_product_table_M800_6V);
            case 3:
                return context.getString(R.string.enum_product_table_M800_8V);
            case 4:
                return context.getString(R.string.enum_product_table_M800_12V);
            case 5:
                return context.getString(R.string.enum_product_table_M800_Head);
            case 32:
                return context.getString(R.string.enum_product_table_SBT);
            case 64:
                return context.getString(R.string.enum_product_table_A660_4V19L);
            case 65:
                return context.getString(R.string.enum_product_table_A660_4V38L);
            case 128:
                return context.getString(R.string.enum_product_table_OL4A_4V19L);
            case 129:
                return context.getString(R.string.enum_product_table_OL4A_4V38L);
            case 130:
                return context.getString(R.string.enum_product_table_OL800_6V);
            case 131:
                return context.getString(R.string.enum_product_table_OL800_8V);
            case 132:
                return context.getString(R.string.enum_product_table_OL800_12V);
            default:
                return context.getString(R.string.enum_product_table_UNKNOWN);
        }
    }

    /**
     * Accepts only 0, 3 and 4, sharing strings with getModeLabel; values 1 and 2, which
     * getModeLabel does label, log a warning and return an empty string here.
     */
    private static String getSbtModeLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_mode_automatic);
            case 3:
                return context.getString(R.string.enum_mode_storage);
            case 4:
                return context.getString(R.string.enum_mode_hw_off);
            default:
                Log.w(LOG_TAG, "Unknown enum SBT mode: " + value);
                return "";
        }
    }

    /**
     * Public and not dispatched by getEnumLabel, so callers pass the value in directly; the
     * numbering matches getLedColourLabel, but scan-specific string resources are used.
     */
    public static String getScanColourLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_scan_colour_none);
            case 1:
                return context.getString(R.string.enum_scan_colour_white);
            case 2:
                return context.getString(R.string.enum_scan_colour_green);
            case 3:
                return context.getString(R.string.enum_scan_colour_red);
            case 4:
                return context.getString(R.string.enum_scan_colour_yellow);
            case 5:
                return context.getString(R.string.enum_scan_colour_blue);
            case 6:
                return context.getString(R.string.enum_scan_colour_red_green);
            case 7:
                return context.getString(R.string.enum_scan_colour_white_yellow);
            default:
                Log.w(LOG_TAG, "Unknown enum LED Colour: " + value);
                return "";
        }
    }

    /**
     * Same 0 to 4 numbering as getModeLabel, resolved through scan-specific strings; also called
     * directly rather than through getEnumLabel.
     */
    public static String getScanModeLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_scan_mode_automatic);
            case 1:
                return context.getString(R.string.enum_scan_mode_off);
            case 2:
                return context.getString(R.string.enum_scan_mode_continuous);
            case 3:
                return context.getString(R.string.enum_scan_mode_storage);
            case 4:
                return context.getString(R.string.enum_scan_mode_hw_off);
            default:
                Log.w(LOG_TAG, "Unknown enum mode: " + value);
                return "";
        }
    }

    /**
     * Values 0 to 3 map to off, cable, GPS, and cable plus GPS.
     */
    private static String getSyncSettingsLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_name_sync_settings_off);
            case 1:
                return context.getString(R.string.enum_name_sync_settings_cable);
            case 2:
                return context.getString(R.string.enum_name_sync_settings_gps);
            case 3:
                return context.getString(R.string.enum_name_sync_settings_cable_gps);
            default:
                Log.w(LOG_TAG, "Unknown enum Sync settings: " + value);
                return "";
        }
    }

    /**
     * Values 0 to 3 map to the off, CTC, UTC and CTCL strings.
     */
    private static String getSyncTypeLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_sync_type_off);
            case 1:
                return context.getString(R.string.enum_sync_type_CTC);
            case 2:
                return context.getString(R.string.enum_sync_type_UTC);
            case 3:
                return context.getString(R.string.enum_sync_type_CTCL);
            default:
                Log.w(LOG_TAG, "Unknown enum mode: " + value);
                return "";
        }
    }

    /**
     * Three states: 0 false, 1 true and 2 test mode; other values give an empty string without a
     * log entry.
     */
    private static String getTelemetryEnabledLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_telemetry_enabled_false);
            case 1:
                return context.getString(R.string.enum_telemetry_enabled_true);
            case 2:
                return context.getString(R.string.enum_telemetry_enabled_test_mode);
            default:
                return "";
        }
    }

    /**
     * Value 0 maps to day and 1 to night; any other value gives an empty string.
     */
    private static String getTransitionStateLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_transition_day);
            case 1:
                return context.getString(R.string.enum_transition_night);
            default:
                Log.w(LOG_TAG, "Unknown enum Wireless: " + value);
                return "";
        }
    }

    /**
     * Value 0 reuses enum_not_installed, while 1 and 2 map to satellite and GSM.
     */
    private static String getWirelessLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_not_installed);
            case 1:
                return context.getString(R.string.enum_wireless_satellite);
            case 2:
                return context.getString(R.string.enum_wireless_gsm);
            default:
                Log.w(LOG_TAG, "Unknown enum Wireless: " + value);
                return "";
        }
    }

    /**
     * Value 0 maps to no and 1 to yes; text such as "true" does not parse and gives an empty
     * string.
     */
    private static String getYesNoLabel(Context context, String value)
    {
        switch (parseEnumValue(value))
        {
            case 0:
                return context.getString(R.string.enum_name_yes_no_no);
            case 1:
                return context.getString(R.string.enum_name_yes_no_yes);
            default:
                Log.w(LOG_TAG, "Unknown enum Yes No: " + value);
                return "";
        }
    }

    /**
     * Works like getLocalizedParameterName but keys on the group code. The name is "group_name_"
     * plus the code lowercased with Locale.US, with no space or hyphen replacement, and the _sbt
     * variant is tried first for deviceType 32.
     */
    public static String getGroupName(Context context, DeviceParameter p, int deviceType)
    {
        String sbtSuffix = (deviceType == 32) ? "_sbt" : "";
        String paramGroupStringId = "group_name_" + p.getGroup().getCode().toLowerCase(Locale.US);
        int resourceId = context.getResources().getIdentifier(paramGroupStringId + sbtSuffix, "string", context.getPackageName());
        if (resourceId == 0)
        {
            resourceId = context.getResources().getIdentifier(paramGroupStringId, "string", context.getPackageName());
            if (resourceId == 0)
            {
                Log.w(LOG_TAG, "Localized string resource id missing for group name'" + paramGroupStringId + "' name: " + p.getName());
                // The fallback is the group's name(), not the code used in the lookup, so the text
                // shown can differ from the resource key that was tried.
                return p.getGroup().name();
            }
            else
            {
                return context.getString(resourceId);
            }
        }
        else
        {
            return context.getString(resourceId);
        }
    }

    /**
     * Events are numbered per page, and the same id means different events on different pages. For
     * example, id 2 is a flasher parameter change on page 0 but a collision on page 1.
     */
    public static String getEventName(Context context, int page, int eventId)
    {
        String result;

        if (page == 0)
        {
            // Ids 0 to 7 and 9 to 15 are defined; 8 has no case and, like any id above 15 or below
            // 0, gets the unhandled-event string.
            switch (eventId)
            {
                case 0:
                    result = context.getString(R.string.event_name_lantern_started);
                    break;
                case 1:
                    result = context.getString(R.string.event_name_lantern_stopped);
                    break;
                case 2:
                    result = context.getString(R.string.event_name_flasher_parameter_changed);
                    break;
                case 3:
                    result = context.getString(R.string.event_name_cold_boot);
                    break;
                case 4:
                    result = context.getString(R.string.event_name_warm_boot);
                    break;
                case 5:
                    result = context.getString(R.string.event_name_reboot);
                    break;
                case 6:
                    result = context.getString(R.string.event_name_checksum_error);
                    break;
                case 7:
                    result = context.getString(R.string.event_name_lamp_fail);
                    break;
                case 9:
                    result = context.getString(R.string.event_name_battery_voltage_low);
                    break;
                case 10:
                    result = context.getString(R.string.event_name_light_sensor_error);
                    break;
                case 11:
                    result = context.getString(R.string.event_name_sector_driver_communication_error);
                    break;
                case 12:
                    result = context.getString(R.string.event_name_light_on_demand);
                    break;
                case 13:
                    result = context.getString(R.string.event_name_lantern_storage_mode);
                    break;
                case 14:
                    result = context.getString(R.string.event_name_last_known_alive);
                    break;
                case 15:
                    result = context.getString(R.string.event_name_tilt_limit_reached);
                    break;
                default:
                    // Logging both page and id lets an unmapped event be traced to the table it
                    // fell through.
                    Log.w(LOG_TAG, "Unhandled event id page: " + page + " eventId: " + eventId);
                    result = context.getString(R.string.event_name_unhandled_eventid);
                    break;
            }
        }
        else if (page == 1)
        {
            // Only ids 0 to 2 are known on this page.
            switch (eventId)
            {
                case 0:
                    result = context.getString(R.string.event_name_switched_backup_battery);
                    break;
                case 1:
                    result = context.getString(R.string.event_name_switched_main_battery);
                    break;
                case 2:
                    result = context.getString(R.string.event_name_collision_detected);
                    break;
                default:
                    Log.w(LOG_TAG, "Unhandled event id page: " + page + " eventId: " + eventId);
                    result = context.getString(R.string.event_name_unhandled_eventid);
                    break;
            }
        }
        else
        {
            // Any page other than 0 or 1, including negative ones, returns the unhandled-page text
            // whatever the eventId.
            Log.w(LOG_TAG, "Unhandled page ID: " + page);
            result = context.getString(R.string.event_name_unhandled_page);
        }

        return result;
    }
}
