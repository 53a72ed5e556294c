/*
 * Builds one editor for a single device parameter inside this RelativeLayout and reports each edit
 * as text to a TextResultListener. The constructor picks one setup method from the parameter type
 * and, for integers, from the editor type. That method inflates a layout into this view, seeds the
 * widgets from the parameters map and wires their listeners. Every listener ends in notifyValue or
 * notifyListener, which pass a string and an enabled flag to the listener, so the map is read only
 * while the view is built. The LED intensity editor shares the updating flag between its picker
 * and its distance field, so each can update the other without looping back.
 */
package com.selvito.sabikcontrol.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.device.AppUtils;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterEditorType;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The shape of the emitted value depends on the editor: free text, a four-digit pincode, an option
 * value, a decimal joined from two pickers, or a formatted date or time.
 */
public class ParameterInputView extends RelativeLayout
{
    /**
     * Tag for the error logs written when a choice type has no option list or a distance entry
     * fails to parse.
     */
    private static final String LOG_TAG = ParameterInputView.class.getSimpleName();

    /**
     * Kept for inflating layouts, creating radio buttons and resolving strings during setup.
     */
    private final Context context;

    /**
     * May be null; notifyListener then drops every value.
     */
    private TextResultListener listener;
    /**
     * Keyed inputs such as string_current, int_current, int_min, int_max, float_current,
     * flash_duration and max_led_intensity; which keys are read depends on the chosen editor.
     */
    private HashMap<String, Object> parameters;

    /**
     * Set while the LED intensity editor writes into one of its own widgets, so the other widget's
     * listener skips that change instead of recomputing and writing back.
     */
    boolean updating = false;

    public ParameterInputView(Context context,
                              DeviceParameter deviceParameter,
                              DeviceParameterType deviceParameterType,
                              HashMap<String, Object> parameters,
                              TextResultListener listener
                             )
    {
        super(context);

        this.context = context;
        this.listener = listener;
        this.parameters = parameters;

        // Enum, integer-picker, LED and float editors read their keys without a null check and
        // unbox them with casts. These keys must be present and hold Integer (flash_duration a
        // Float). Only the string, integer-text, coordinate and pincode editors test parameters
        // for null.
        if(DeviceParameterType.hasChoices(deviceParameterType))
        {
            // Any type with a fixed set of choices becomes a radio group and never reaches the
            // switch below.
            setupEnumInput(deviceParameterType);
        }
        else
        {
            // A type that has no choices and no case in this switch inflates nothing and leaves
            // the view empty.
            switch (deviceParameterType)
            {
                // Unknown types fall back to free text, the same as plain strings.
                case DEVICE_PARAMETER_TYPE_UNKNOWN:
                case DEVICE_PARAMETER_TYPE_STRING:
                case DEVICE_PARAMETER_FLASH_CHARACTER:
                    setupStringInput();
                    break;
                case DEVICE_PARAMETER_TYPE_INTEGER:
                    // Integer parameters get a typed number field only with the text editor type;
                    // every other editor type gets the picker.
                    if(deviceParameter.getEditorType() == DeviceParameterEditorType.DEVICE_PARAMETER_EDITOR_TYPE_TEXT)
                    {
                        setupIntegerTextInput();
                    }
                    else
                    {
                        setupIntegerInput();
                    }
                    break;
                case DEVICE_PARAMETER_LED_INTENSITY:
                    setupLedIntensityInput();
                    break;
                // Dusk and dawn levels share the integer picker, including its handling of
                // negative ranges.
                case DEVICE_PARAMETER_TYPE_DUSK_TRANSITION_LEVEL:
                case DEVICE_PARAMETER_TYPE_DAWN_TRANSITION_LEVEL:
                    setupIntegerInput();
                    break;
                // Long floats use a fraction in 0.05 steps, short floats a single tenths digit.
                case DEVICE_PARAMETER_TYPE_LONG_FLOAT:
                    setupFloatInput(false);
                    break;
                case DEVICE_PARAMETER_TYPE_SHORT_FLOAT:
                    setupFloatInput(true);
                    break;
                // GPS positions are edited as signed decimal text rather than with pickers.
                case DEVICE_PARAMETER_TYPE_GPS_POSITION:
                    setupFloatTextInput();
                    break;
                case DEVICE_PARAMETER_TYPE_SHORT_DATE:
                    setupDateInput();
                    break;
                // Long time adds a seconds picker; short time hides it.
                case DEVICE_PARAMETER_TYPE_LONG_TIME:
                    setupTimeInput(true);
                    break;
                case DEVICE_PARAMETER_TYPE_SHORT_TIME:
                    setupTimeInput(false);
                    break;
                case DEVICE_PARAMETER_TYPE_PINCODE:
                    setupPincodeInput();
                    break;
                case DEVICE_PARAMETER_TYPE_LONG_DATE:
                    setupDateTimeInput();
                    break;
            }
        }
    }


    /**
     * Free-text editor: shows string_current and emits the whole field text after every edit,
     * including an empty string when the field is cleared.
     */
    private void setupStringInput()
    {
        inflate(context, R.layout.view_input_string, this);

        String currentValue = "";
        if (parameters != null)
        {
            // If the map lacks the key, currentValue becomes null and setText shows an empty
            // field.
            currentValue = (String)parameters.get("string_current");
        }

        EditText inputField = findViewById(R.id.input_text);
        inputField.setText(currentValue);

        inputField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit reaches the listener unchecked; no validation happens here.
                notifyValue(s.toString());
            }
        });
    }

    /**
     * Four digit pickers, each limited to 0 through 9, together form the pincode.
     */
    private void setupPincodeInput()
    {
        inflate(context, R.layout.view_input_pincode, this);

        NumberPicker digitPicker0 = findViewById(R.id.parameter_edit_picker_pincode_0);
        NumberPicker digitPicker1 = findViewById(R.id.parameter_edit_picker_pincode_1);
        NumberPicker digitPicker2 = findViewById(R.id.parameter_edit_picker_pincode_2);
        NumberPicker digitPicker3 = findViewById(R.id.parameter_edit_picker_pincode_3);

        digitPicker0.setMinValue(0);
        digitPicker0.setMaxValue(9);

        digitPicker1.setMinValue(0);
        digitPicker1.setMaxValue(9);

        digitPicker2.setMinValue(0);
        digitPicker2.setMaxValue(9);

        digitPicker3.setMinValue(0);
        digitPicker3.setMaxValue(9);

        // The listeners are attached before the saved digits are applied below.
        digitPicker0.setOnValueChangedListener((picker, oldVal, newVal) -> onPincodeDigit0Changed(digitPicker0, digitPicker1, digitPicker2, digitPicker3, picker, oldVal, newVal));
        digitPicker1.setOnValueChangedListener((picker, oldVal, newVal) -> onPincodeDigit1Changed(digitPicker0, digitPicker1, digitPicker2, digitPicker3, picker, oldVal, newVal));
        digitPicker2.setOnValueChangedListener((picker, oldVal, newVal) -> onPincodeDigit2Changed(digitPicker0, digitPicker1, digitPicker2, digitPicker3, picker, oldVal, newVal));
        digitPicker3.setOnValueChangedListener((picker, oldVal, newVal) -> onPincodeDigit3Changed(digitPicker0, digitPicker1, digitPicker2, digitPicker3, picker, oldVal, newVal));

        if (parameters != null)
        {
            // string_current must hold at least four characters; only the first four are read, one
            // per picker from left to right.
            String currentValue = (String)parameters.get("string_current");

            // getNumericValue maps a character such as '7' to the number 7.
            int val0 = Character.getNumericValue(currentValue.charAt(0));
            int val1 = Character.getNumericValue(currentValue.charAt(1));
            int val2 = Character.getNumericValue(currentValue.charAt(2));
            int val3 = Character.getNumericValue(currentValue.charAt(3));

            digitPicker0.setValue(val0);
            digitPicker1.setValue(val1);
            digitPicker2.setValue(val2);
            digitPicker3.setValue(val3);
        }
    }

    /**
     * Decimal text editor for a GPS coordinate: shows a normalised string_current and emits the
     * raw field text, not a parsed number.
     */
    private void setupFloatTextInput()
    {
        inflate(context, R.layout.view_input_string, this);

        String currentValue = "";
        if(parameters != null)
        {
            // When parameters is given, string_current must be present and parse as a float,
            // because the steps below neither test for null nor catch a parse error.
            currentValue = (String)parameters.get("string_current");
        }
        // Round-trips through float to normalise the shown text. For example, "051.2300" becomes
        // "51.23". Without parameters the field starts empty.
        if (!currentValue.isEmpty()) {
            float floatValue = Float.parseFloat(currentValue);
            currentValue = Float.toString(floatValue);
        }

        EditText inputField = findViewById(R.id.input_text);
        // Allows digits, a decimal point and a leading sign, so negative coordinates can be typed.
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        inputField.setText(currentValue);

        inputField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Partial input such as "-" or "12." is emitted exactly as typed.
                notifyValue(s.toString());
            }
        });


    }

    /**
     * Number text editor for integer parameters whose editor type is text; shows int_current and
     * emits the field text on each edit.
     */
    private void setupIntegerTextInput()
    {
        inflate(context, R.layout.view_input_string, this);

        String currentValue = "";
        if (parameters != null)
        {
            // When parameters is given, int_current must be present; its value is shown through
            // toString.
            currentValue = parameters.get("int_current").toString();
        }

        EditText inputField = findViewById(R.id.input_text);
        inputField.setText(currentValue);
        // Limits the keyboard to unsigned digits, applied after the initial text is set.
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);

        inputField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // An empty field is emitted as an empty string.
                notifyValue(s.toString());
            }
        });
    }

    /**
     * Radio group editor: each option's view id is its numeric value, so the checked id doubles as
     * the value sent to the listener.
     */
    private void setupEnumInput(DeviceParameterType deviceParameterType)
    {
        inflate(context, R.layout.view_input_enum, this);

        RadioGroup radioGroup = findViewById(R.id.enumgroup);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        // int_current decides which option starts checked and int_max limits which options are
        // added; both must be Integers.
        int currentValue = (int)parameters.get("int_current");
        int maxValue = (int)parameters.get("int_max");

        // Attached before any button exists, so it is already in place when setChecked marks the
        // current option.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onRadioSelected(group, checkedId));

        // Each branch adds its options in display order; the number passed with each option is the
        // value that is emitted.
        if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_LIGHT_MODE)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_name_light_mode_photocell);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_name_light_mode_forced_idle);
            addEnabledRadioOption(radioGroup, layoutParams, 2, currentValue, maxValue, R.string.enum_name_light_mode_forced_active);
            addEnabledRadioOption(radioGroup, layoutParams, 3, currentValue, maxValue, R.string.enum_name_light_mode_day_lantern);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_LANTERN_TYPE)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_name_lantern_type_stand_alone);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_name_lantern_type_primary);
            addEnabledRadioOption(radioGroup, layoutParams, 2, currentValue, maxValue, R.string.enum_name_lantern_type_standby);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_CHARGING_MODE)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_name_charging_mode_on_off);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_name_charging_mode_pwm_charging);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_SYNC_SETTING)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_name_sync_settings_off);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_name_sync_settings_cable);
            addEnabledRadioOption(radioGroup, layoutParams, 2, currentValue, maxValue, R.string.enum_name_sync_settings_gps);
            addEnabledRadioOption(radioGroup, layoutParams, 3, currentValue, maxValue, R.string.enum_name_sync_settings_cable_gps);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_YES_NO)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_name_yes_no_no);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_name_yes_no_yes);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_MODE)
        {
            // Off is shown first but carries value 1, while automatic carries 0, so display order
            // and value differ in this list.
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_mode_off);
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_mode_automatic);
            addEnabledRadioOption(radioGroup, layoutParams, 2, currentValue, maxValue, R.string.enum_mode_continuous);
            addEnabledRadioOption(radioGroup, layoutParams, 3, currentValue, maxValue, R.string.enum_mode_storage);
            addEnabledRadioOption(radioGroup, layoutParams, 4, currentValue, maxValue, R.string.enum_mode_hw_off);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_MODE_SBT)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_mode_automatic);
            addEnabledRadioOption(radioGroup, layoutParams, 3, currentValue, maxValue, R.string.enum_mode_storage);
            // Hardware-off is shown disabled: the user cannot pick it, yet when it is the current
            // value it starts checked and onRadioSelected reports it as not enabled.
            addRadioOption(radioGroup, layoutParams, 4, currentValue, maxValue, R.string.enum_mode_hw_off, false);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_SYNC_TYPE)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_sync_type_off);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_sync_type_CTC);
            addEnabledRadioOption(radioGroup, layoutParams, 2, currentValue, maxValue, R.string.enum_sync_type_UTC);
            addEnabledRadioOption(radioGroup, layoutParams, 3, currentValue, maxValue, R.string.enum_sync_type_CTCL);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_TELEMETRY_ENABLED)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_telemetry_enabled_false);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_telemetry_enabled_true);
            addEnabledRadioOption(radioGroup, layoutParams, 2, currentValue, maxValue, R.string.enum_telemetry_enabled_test_mode);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_GLOBALSTAR_REPORTING_INTERVAL)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_globalstar_reporting_interval_transition_based);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_globalstar_reporting_interval_daily);
            addEnabledRadioOption(radioGroup, layoutParams, 2, currentValue, maxValue, R.string.enum_globalstar_reporting_interval_weekly);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_GLOBALSTAR_TX_CHANNEL)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_globalstar_tx_channel_a);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_globalstar_tx_channel_b);
            addEnabledRadioOption(radioGroup, layoutParams, 2, currentValue, maxValue, R.string.enum_globalstar_tx_channel_c);
            addEnabledRadioOption(radioGroup, layoutParams, 3, currentValue, maxValue, R.string.enum_globalstar_tx_channel_d);
        }
        else if (deviceParameterType == DeviceParameterType.DEVICE_PARAMETER_TYPE_GPS_FIX)
        {
            addEnabledRadioOption(radioGroup, layoutParams, 0, currentValue, maxValue, R.string.enum_GPS_no_fix);
            addEnabledRadioOption(radioGroup, layoutParams, 1, currentValue, maxValue, R.string.enum_GPS_2D_fix);
            addEnabledRadioOption(radioGroup, layoutParams, 2, currentValue, maxValue, R.string.enum_GPS_3D_fix);
        }
        else
        {
            // For a choice type without an option list here, the group stays empty.
            Log.e(LOG_TAG, "Unhandled enum input type: " + deviceParameterType);
        }
    }

    /**
     * Integer picker spanning int_min to int_max. NumberPicker rejects a negative minimum, so
     * ranges below zero switch to a label list in which each position stands for one integer.
     */
    private void setupIntegerInput()
    {
        inflate(context, R.layout.view_input_integer, this);

        NumberPicker integerPicker = findViewById(R.id.parameter_edit_picker_int);

        int minValue = (int)parameters.get("int_min");
        int maxValue = (int)parameters.get("int_max");
        int currentValue = (int)parameters.get("int_current");

        // For a non-negative range, picker values map directly to parameter values.
        if(minValue >= 0)
        {
            integerPicker.setMinValue(minValue);
            integerPicker.setMaxValue(maxValue);
            integerPicker.setValue(currentValue);

            integerPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onIntegerPickerChanged(integerPicker, picker, oldVal, newVal));
        }
        else
        {
            // For min -5 and max 5 the range is 10, giving 11 labels "-5" through "5" at positions
            // 0 to 10; a current value of 2 sits at position 7.
            int range = maxValue - minValue;
            String[] values = new String[range + 1];

            for(int index = minValue, i = 0; i <= range; ++index, ++i)
            {
                values[i] = Integer.toString(index);
            }

            // The labels are set before the bounds, so the picker shows the integer text instead
            // of its positions.
            integerPicker.setDisplayedValues(values);
            integerPicker.setMinValue(0);
            integerPicker.setMaxValue(range);
            integerPicker.setValue(currentValue - minValue);
            // Emits the label at the chosen position, so position 3 in the example above sends
            // "-2".
            integerPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onIntegerListPickerChanged(values, integerPicker, picker, oldVal, newVal));
        }
    }

    /**
     * LED intensity editor that links a percentage picker with a distance field. flash_duration (a
     * Float) and max_led_intensity feed the AppUtils conversions between intensity and distance,
     * and a change in either widget updates the other.
     */
    private void setupLedIntensityInput()
    {
        inflate(context, R.layout.view_input_led_intensity, this);

        TextView flashDurationTextView = findViewById(R.id.flashDurationText);
        final float flashDuration = (float)parameters.get("flash_duration");
        // The duration is shown here and is also used by both conversions below.
        flashDurationTextView.setText(context.getString(R.string.flash_duration, flashDuration));

        final int maxLedIntensity = (int)parameters.get("max_led_intensity");
        TextView maxLedIntensityTextView = findViewById(R.id.maxIntensitytext);
        maxLedIntensityTextView.setText(context.getString(R.string.max_intensity, maxLedIntensity));

        NumberPicker intensityNumberPicker = findViewById(R.id.intensityPicker);
        EditText milesEditText = findViewById(R.id.milesText);

        // Without a positive maximum, no percentage can be derived from a distance, so the
        // distance field is disabled and the label reports that the maximum is not set.
        if(maxLedIntensity <= 0)
        {
            maxLedIntensityTextView.setText(R.string.max_intensity_not_set);
            milesEditText.setEnabled(false);
        }
        else
        {
            maxLedIntensityTextView.setText(context.getString(R.string.max_intensity, maxLedIntensity));
        }

        final int minValue = (int)parameters.get("int_min");
        final int maxValue = (int)parameters.get("int_max");
        final int currentValue = (int)parameters.get("int_current");
        // int_min and int_max bound the picker and also bound the clamping of distance-derived
        // values below.
        intensityNumberPicker.setMinValue(minValue);
        intensityNumberPicker.setMaxValue(maxValue);
        intensityNumberPicker.setValue(currentValue);

        // The picker listener turns the chosen percentage back into a distance.
        intensityNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onLedIntensityPickerChanged(maxLedIntensity, flashDuration, milesEditText, picker, oldVal, newVal));


        milesEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Skips text written by onLedIntensityPickerChanged, so a picker change does not
                // bounce back into the picker.
                if(!updating)
                {
                    String valueText = s.toString();
                    // An empty field emits nothing and leaves the picker unchanged.
                    if (valueText.length() > 0)
                    {
                        try
                        {
                            float distance = Float.parseFloat(valueText);
                            int intensity = AppUtils.computeIntensity(flashDuration, distance);
                            // Converts the intensity to a percentage of the maximum LED
                            // intensity, rounded. For example, intensity 150 with maxLedIntensity
                            // 200 gives 75.
                            int flashIntensity = Math.round((float)intensity / (float)maxLedIntensity * 100f);

                            // Out-of-range results are clamped and flagged with a toast; for
                            // example, 130 with int_max 100 becomes 100.
                            if (flashIntensity > maxValue)
                            {
                                Toast.makeText(getContext(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                                flashIntensity = maxValue;
                            }

                            if (flashIntensity < minValue)
                            {
                                Toast.makeText(getContext(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                                flashIntensity = minValue;
                            }

                            // The guard stays raised while the picker is set in code and the value
                            // is emitted, then it is lowered.
                            updating = true;
                            intensityNumberPicker.setValue(flashIntensity);
                            // The emitted value is the percentage, not the distance.
                            notifyValue(Integer.toString(flashIntensity));
                            updating = false;
                        }
                        catch (NumberFormatException e)
                        {
                            // Text that is not a number, such as a lone ".", is logged and
                            // otherwise ignored.
                            Log.e(LOG_TAG, e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Two-picker decimal editor: an integer part from int_min to int_max plus a fractional part.
     * Short floats use one tenths digit and long floats use twenty 0.05 steps labelled "00" to
     * "95". Both branches treat float_current as a count of hundredths.
     */
    private void setupFloatInput(boolean shortFloat)
    {
        inflate(context, R.layout.view_input_float, this);

        NumberPicker integerPicker = findViewById(R.id.parameter_edit_picker_int);
        NumberPicker floatPicker = findViewById(R.id.parameter_edit_picker_float);
        // For long floats this listener is replaced below; only short floats keep it.
        integerPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onFloatPickerChanged(integerPicker, floatPicker, picker, oldVal, newVal));

        int integerMinValue = (int)parameters.get("int_min");
        int integerMaxValue = (int)parameters.get("int_max");
        int integerCurrentValue = (int)parameters.get("int_current");

        integerPicker.setMinValue(integerMinValue);
        integerPicker.setMaxValue(integerMaxValue);
        integerPicker.setValue(integerCurrentValue);

        // float_current must be an Integer, because it is cast without a check.
        int floatCurrentValue = (int)parameters.get("float_current");
        if(shortFloat)
        {
            // The fraction picker reports through onNumberPickersChanged, which builds the same
            // text as the integer picker's onFloatPickerChanged.
            floatPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onNumberPickersChanged(integerPicker, floatPicker, picker, oldVal, newVal));

            int decimalMinValue = 0;
            int decimalMaxValue = 9;
            floatPicker.setMinValue(decimalMinValue);
            floatPicker.setMaxValue(decimalMaxValue);
            // Cuts hundredths down to a tenths digit, so 57 starts the picker at 5, and with
            // integer part 12 the value reads 12.5.
            floatPicker.setValue(floatCurrentValue / 10);
        }
        else
        {
            int numberOfFractionalValues = 20;
            // fractional part in steps of 5 hundredths
            int decimalCurrentValue = floatCurrentValue / (100 / numberOfFractionalValues);

            // For float_current 37, 100 / 20 = 5 and 37 / 5 = 7, the position labelled "35", so
            // hundredths round down to a 0.05 step.
            String[] fractionalValues = new String[numberOfFractionalValues];
            fractionalValues[0] = String.format("%02d", 0);
            // Fills positions 1 to 19 with the labels "05", "10" and so on up to "95", after the
            // leading "00".
            for( int i = 5, j = 1; j < numberOfFractionalValues; i+=5, j++)
            {
                fractionalValues[j] = String.format("%02d", i);
            }

            floatPicker.setDisplayedValues(fractionalValues);
            floatPicker.setMinValue(0);
            floatPicker.setMaxValue(fractionalValues.length - 1);
            floatPicker.setValue(decimalCurrentValue);

            // Both pickers now emit the integer part joined with the label at the fraction
            // position; for example, 3 and "05" give "3.05".
            floatPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onEnumPickerChanged(integerPicker, fractionalValues, floatPicker, picker, oldVal, newVal));
            // Replaces the onFloatPickerChanged listener set earlier, which would emit the
            // position number instead of its label.
            integerPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onEnumPickerChanged(integerPicker, fractionalValues, floatPicker, picker, oldVal, newVal));
        }

    }

    /**
     * Month-and-day editor that starts at today's date, hides the year spinner and emits only
     * MM.dd.
     */
    private void setupDateInput()
    {
        inflate(context, R.layout.view_input_date, this);

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePicker datePicker = findViewById(R.id.datePicker);
        // Looks up the framework's own year spinner by its system id; when the picker has no such
        // view the lookup returns null and nothing is hidden.
        View yearSpinner = datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
        if(yearSpinner != null)
        {
            yearSpinner.setVisibility(View.GONE);
        }
        // Each date change is sent through onDatePicked.
        datePicker.init(year, month, day, (view, datePickerYear, datePickerMonth, datePickerDayOfMonth) -> onDatePicked(view, datePickerYear, datePickerMonth, datePickerDayOfMonth));
    }

    /**
     * Date-and-time editor with a date picker and a 24-hour time picker. A radio group switches
     * which of them is visible, and a change in either emits the full yyyy.MM.dd HH:mm value read
     * from both.
     */
    private void setupDateTimeInput()
    {
        inflate(context, R.layout.view_input_datetime, this);

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        TimePicker timePicker = findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        DatePicker datePicker = findViewById(R.id.datePicker);

        // Both listeners read both pickers, so each emitted value reflects the other picker's
        // current state.
        timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> onDateTimeTimeChanged(datePicker, timePicker, view, hourOfDay, minute));
        datePicker.init(year, month, day, (view, datePickerYear, datePickerMonth, datePickerDayOfMonth) ->
        {
            onDateTimeDateChanged(datePicker, timePicker, view, datePickerYear, datePickerMonth, datePickerDayOfMonth);
        });

        RadioGroup radioGroup = findViewById(R.id.input_selection);
        // Only toggles visibility; the hidden picker keeps its value and still contributes to the
        // emitted text.
        radioGroup.setOnCheckedChangeListener((group, checkedId) ->
        {
            if(checkedId == R.id.radio_date)
            {
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
            }
            else if(checkedId == R.id.radio_time)
            {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Time editor built on a 24-hour TimePicker, with an optional separate seconds picker.
     */
    private void setupTimeInput(boolean hasSeconds)
    {
        inflate(context, R.layout.view_input_time, this);

        TimePicker timePicker = findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        NumberPicker secondsNumberPicker = findViewById(R.id.secondsPicker);

        if(hasSeconds)
        {
            secondsNumberPicker.setMinValue(0);
            secondsNumberPicker.setMaxValue(59);
            // Changes to the seconds and to the hour or minute all call emitTimeWithSecondsValue,
            // which reads all three widgets.
            secondsNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onTimeSecondsPickerChanged(timePicker, secondsNumberPicker, picker, oldVal, newVal));

            timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> onTimeWithSecondsChanged(timePicker, secondsNumberPicker, view, hourOfDay, minute));
        }
        else
        {
            // Without seconds, the picker and its separator are removed from the layout and
            // emitted times carry no seconds.
            secondsNumberPicker.setVisibility(GONE);
            findViewById(R.id.secondsSeparator).setVisibility(GONE);

            timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> onTimeWithoutSecondsChanged(view, hourOfDay, minute));
        }

    }

    /**
     * Reads both pickers instead of using the callback arguments and joins them; for example, 12
     * and 5 give "12.5".
     */
    private void onNumberPickersChanged(NumberPicker integerPicker, NumberPicker floatPicker, NumberPicker picker, int oldVal, int newVal)
    {
        int integerValue = integerPicker.getValue();
        String intString = Integer.toString(integerValue);
        String floatString = Integer.toString(floatPicker.getValue());
        emitJoinedValue(intString, floatString);
    }

    /**
     * Reads hour and minute back from the picker rather than from the arguments and formats them
     * as HH:mm, so 7 and 5 give "07:05".
     */
    private void onTimeWithoutSecondsChanged(TimePicker view, int hourOfDay, int minute)
    {
        Calendar c = Calendar.getInstance();
        int hours = view.getCurrentHour();
        int minutes = view.getCurrentMinute();

        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        String timeText = formatCalendar(c, "HH:mm");

        notifyValue(timeText);
    }

    /**
     * Time changes route here, like seconds changes, so the emitted text always holds hours,
     * minutes and seconds.
     */
    private void onTimeWithSecondsChanged(TimePicker timePicker, NumberPicker secondsNumberPicker, TimePicker view, int hourOfDay, int minute)
    {
        emitTimeWithSecondsValue(timePicker, secondsNumberPicker);
    }

    /**
     * Time listener of the combined editor; it defers to emitDateTimeValue, which reads both
     * pickers.
     */
    private void onDateTimeTimeChanged(DatePicker datePicker, TimePicker timePicker, TimePicker view, int hourOfDay, int minute)
    {
        emitDateTimeValue(datePicker, timePicker);
    }

    /**
     * Date listener of the combined editor; it defers to the same emitter as the time listener.
     */
    private void onDateTimeDateChanged(DatePicker datePicker, TimePicker timePicker, DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        emitDateTimeValue(datePicker, timePicker);
    }

    /**
     * Builds a Calendar from both pickers. The month is zero-based in both DatePicker and
     * Calendar, so picking the first month prints 01. Seconds keep the current clock value, but
     * the pattern drops them.
     */
    private void emitDateTimeValue(DatePicker datePicker, TimePicker timePicker)
    {
        Calendar c = Calendar.getInstance();
        int year = datePicker.getYear();
        int month =datePicker.getMonth();
        int day = datePicker.getDayOfMonth();
        int hours = timePicker.getCurrentHour();
        int minutes = timePicker.getCurrentMinute();

        c.set(year, month, day, hours, minutes);

        String dateText = formatCalendar(c, "yyyy.MM.dd HH:mm");

        notifyValue(dateText);
    }

    /**
     * Formats HH:mm:ss, so 7, 5 and 9 become "07:05:09"; the Calendar's date part is today's and
     * is not printed.
     */
    private void emitTimeWithSecondsValue( TimePicker timePicker, NumberPicker secondsNumberPicker)
    {
        Calendar c = Calendar.getInstance();
        int hours = timePicker.getCurrentHour();
        int minutes = timePicker.getCurrentMinute();
        int seconds = secondsNumberPicker.getValue();

        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, seconds);
        String timeText = formatCalendar(c, "HH:mm:ss");

        notifyValue(timeText);
    }

    /**
     * Joins an integer part and a fractional part with a dot. A null fraction sends the integer
     * alone, and when both are null nothing is sent.
     */
    private void emitJoinedValue(String integerValue, String floatingValue)
    {
        String resultText = null;

        if (floatingValue != null)
        {
            resultText = integerValue + "." + floatingValue;
            notifyValue(resultText);
        }
        else
        {
            if (integerValue != null)
            {
                resultText = integerValue;
                notifyValue(resultText);
            }
        }
    }

    private void onTimeSecondsPickerChanged(TimePicker timePicker, NumberPicker secondsNumberPicker, NumberPicker picker, int oldVal, int newVal)
    {
        emitTimeWithSecondsValue(timePicker, secondsNumberPicker);
    }

    /**
     * Emits month and day as MM.dd; the year is set on the Calendar but not printed.
     */
    private void onDatePicked(DatePicker view, int year, int month, int day)
    {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        String dateText = formatCalendar(c, "MM.dd");

        notifyValue(dateText);
    }

    /**
     * Creates a new formatter for each call; Locale.US keeps digits and separators the same
     * regardless of the device language.
     */
    private static String formatCalendar(Calendar calendar, String pattern)
    {
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat
               = new SimpleDateFormat(pattern, Locale.US);
        return simpleDateFormat.format(date);
    }

    /**
     * Reads both pickers and maps the fraction position to its two-digit label, so position 7
     * becomes "35".
     */
    private void onEnumPickerChanged(NumberPicker integerPicker, String[] fractionalValues, NumberPicker floatPicker, NumberPicker picker, int oldVal, int newVal)
    {
        String integerText = Integer.toString(integerPicker.getValue());

        String floatText = fractionalValues[floatPicker.getValue()];
        emitJoinedValue(integerText, floatText);
    }

    /**
     * Each of the four digit listeners sends the same joined string built from all pickers,
     * whichever digit changed.
     */
    private void onPincodeDigit0Changed(NumberPicker digitPicker0, NumberPicker digitPicker1, NumberPicker digitPicker2, NumberPicker digitPicker3, NumberPicker picker, int oldVal, int newVal)
    {
        // The leading empty string makes + join the digits as text instead of adding them, so 1,
        // 2, 0 and 7 give "1207", not 10.
        notifyValue("" + digitPicker0.getValue() + digitPicker1.getValue() + digitPicker2.getValue() + digitPicker3.getValue());
    }

    private void onPincodeDigit1Changed(NumberPicker digitPicker0, NumberPicker digitPicker1, NumberPicker digitPicker2, NumberPicker digitPicker3, NumberPicker picker, int oldVal, int newVal)
    {
        notifyValue("" + digitPicker0.getValue() + digitPicker1.getValue() + digitPicker2.getValue() + digitPicker3.getValue());
    }

    private void onPincodeDigit2Changed(NumberPicker digitPicker0, NumberPicker digitPicker1, NumberPicker digitPicker2, NumberPicker digitPicker3, NumberPicker picker, int oldVal, int newVal)
    {
        notifyValue("" + digitPicker0.getValue() + digitPicker1.getValue() + digitPicker2.getValue() + digitPicker3.getValue());
    }

    private void onPincodeDigit3Changed(NumberPicker digitPicker0, NumberPicker digitPicker1, NumberPicker digitPicker2, NumberPicker digitPicker3, NumberPicker picker, int oldVal, int newVal)
    {
        notifyValue("" + digitPicker0.getValue() + digitPicker1.getValue() + digitPicker2.getValue() + digitPicker3.getValue());
    }

    /**
     * The first parameter is the picker passed in at setup, so its value is the integer sent; the
     * other arguments are unused.
     */
    private void onIntegerPickerChanged(NumberPicker picker, NumberPicker integerPicker, int oldVal, int newVal)
    {
        String integerText = Integer.toString(picker.getValue());
        emitJoinedValue(integerText, null);
    }

    /**
     * Sends the label at the current position, so a negative value arrives as text such as "-2".
     */
    private void onIntegerListPickerChanged(String[] fractionalValues, NumberPicker integerPicker, NumberPicker picker, int oldVal, int newVal)
    {
        String integerText = fractionalValues[integerPicker.getValue()];
        emitJoinedValue(integerText, null);
    }

    /**
     * Turns the chosen percentage into an absolute intensity, asks AppUtils.estimateDistance for
     * the matching distance, writes it into the distance field and emits the percentage.
     */
    private void onLedIntensityPickerChanged(int maxLedIntensity, float duration, EditText milesEditText, NumberPicker picker, int oldVal, int newVal)
    {
        if(!updating)
        {
            int currentIntensity = newVal;
            // Inverse of the distance conversion, using integer division. For example,
            // 200 * 75 / 100 = 150.
            int intensity = maxLedIntensity * currentIntensity / 100;
            float distance = AppUtils.estimateDistance(duration, intensity);
            // Keeps one decimal place, so a distance of 12.04 shows as "12.0".
            String distanceText = String.format("%.1f", distance);

            // The guard stops the distance field's watcher from reacting to this text written in
            // code.
            updating = true;
            milesEditText.setText(distanceText);
            notifyValue("" + currentIntensity);
            updating = false;
        }
    }

    /**
     * Sends the checked button's id, which setup made equal to the option value, together with
     * whether that button is enabled.
     */
    private void onRadioSelected(RadioGroup group, int checkedId)
    {
        boolean enabled = true;
        View radioButton = group.findViewById(group.getCheckedRadioButtonId());
        // When the group has no checked button, no view is found and enabled stays true.
        if (radioButton != null)
        {
            enabled = radioButton.isEnabled();
        }

        notifyListener("" + checkedId, enabled);
    }

    /**
     * Every editor except the radio group reports through here, with enabled always true.
     */
    private void notifyValue(String value)
    {
        notifyListener(value, true);
    }

    /**
     * Single path to the listener; without a listener the value is dropped.
     */
    private void notifyListener(String value, boolean enabled)
    {
        if(listener != null)
        {
            listener.onTextResult(value, enabled);
        }
    }

    /**
     * Joins the integer picker with the raw fraction picker value; only short floats keep this
     * listener, where the fraction value is the tenths digit.
     */
    private void onFloatPickerChanged(NumberPicker integerPicker, NumberPicker floatPicker, NumberPicker picker, int oldVal, int newVal)
    {
        String integerText = Integer.toString(integerPicker.getValue());
        String floatText = Integer.toString(floatPicker.getValue());
        emitJoinedValue(integerText, floatText);
    }

    /**
     * Shortcut for an option the user can select.
     */
    private void addEnabledRadioOption(RadioGroup radioGroup, ViewGroup.LayoutParams layoutParams, int index, int currentValue, int maxValue, int text)
    {
        addRadioOption(radioGroup, layoutParams, index, currentValue, maxValue, text, true);
    }

    /**
     * Adds an option only when its value is at most maxValue, so for a light mode with int_max 2
     * the day-lantern option (3) is left out.
     */
    private void addRadioOption(RadioGroup radioGroup, ViewGroup.LayoutParams layoutParams, int index, int currentValue, int maxValue, int text, boolean enabled)
    {

        if (maxValue >= index)
        {
            RadioButton radioButton = new RadioButton(context);
            // The option value becomes the view id, which onRadioSelected sends back as the
            // result.
            radioButton.setId(index);
            radioButton.setText(context.getText(text));
            radioGroup.addView(radioButton, layoutParams);

            radioButton.setEnabled(enabled);

            // Checks the option that matches the current value; if no option matches, none starts
            // checked.
            radioButton.setChecked(index == currentValue);
        }
    }
}
