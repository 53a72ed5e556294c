/*
 * Edits a single device parameter in a dialog. showEditor injects the device and parameter.
 * onCreateView then picks an input widget: a FlashCharacterView for flash characters, or otherwise
 * a ParameterInputView fed with a map of extras built from the parameter's current value and
 * limits. It also adds range text and, for device names, a Clear button. The widgets report back
 * through onTextResult or resolveSelection. These validate the input, show it in blue or an error
 * in red, store newValue or selectedSignal, and switch Save on or off. Save writes the stored
 * value to the device and dismisses.
 */
package com.selvito.sabikcontrol.device;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ble.device.BleDevice;
import app.device.ParameterLabels;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterType;
import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.FlashSignalParameter;
import com.selvito.sabikcontrol.ble.parameters.IntegerParameter;
import com.selvito.sabikcontrol.view.FlashCharacterView;
import com.selvito.sabikcontrol.view.FlashSelectionListener;
import com.selvito.sabikcontrol.view.ParameterInputView;
import com.selvito.sabikcontrol.view.TextResultListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterEditorDialog extends DialogFragment implements TextResultListener, FlashSelectionListener {
	/**
	 * Also serves as the fragment tag that showEditor uses to find and replace an earlier editor.
	 */
	private final static String TAG = ParameterEditorDialog.class.getSimpleName();

	private DeviceParameter parameter;
	private BleDevice device;
	/**
	 * Last text accepted by onTextResult. It is set to null whenever input is rejected.
	 */
	private String newValue;

	/**
	 * Set in showEditor from the parameter name. When true, the LED intensity type is used instead
	 * of the parameter's declared type.
	 */
	private boolean isLedIntensity;

	private Button saveButton;
	private TextView valueText;
	/**
	 * Signal accepted by resolveSelection and written on Save for flash characters. It is null
	 * until a selection is accepted, and again after a rejected one.
	 */
	private FlashSignal selectedSignal;

	/**
	 * Backs the Clear button: it asks the device to reset and closes without writing newValue.
	 */
	private void cancelEdit() {
		device.reset();
		dismiss();
	}

	/**
	 * Parameters with choices always get integer extras, whatever their type. Types with no case
	 * here return null. The LED case adds the selected flash signal's minimum on-time and the
	 * device's maximum intensity on top of the float extras.
	 */
	private HashMap<String,Object> buildExtras(DeviceParameterType type) {
		HashMap<String,Object> extras = null;

		if (parameter.hasChoices()) {
			extras = buildIntExtras();
		} else {
			switch (type) {
				case DEVICE_PARAMETER_TYPE_DUSK_TRANSITION_LEVEL:
				case DEVICE_PARAMETER_TYPE_DAWN_TRANSITION_LEVEL:
					extras = buildIntExtras();
					break;
				case DEVICE_PARAMETER_TYPE_SHORT_FLOAT:
				case DEVICE_PARAMETER_TYPE_LONG_FLOAT: {
					extras = buildFloatExtras();
					break;
				}
				case DEVICE_PARAMETER_LED_INTENSITY: {
					extras = buildFloatExtras();
					extras.put("flash_duration", device.getParameters().getFlashSignal().getSelectedSignal().getMinOnTime());
					extras.put("max_led_intensity", device.getLedMaxIntensity());
					break;
				}
				case DEVICE_PARAMETER_TYPE_PINCODE:
				case DEVICE_PARAMETER_TYPE_STRING:
				case DEVICE_PARAMETER_TYPE_GPS_POSITION: {
					extras = new HashMap<>(1);
					extras.put("string_current", parameter.getValue());
					break;
				}
				case DEVICE_PARAMETER_TYPE_INTEGER: {
					extras = buildIntExtras();
					break;
				}
			}
		}
		return extras;
	}

	/**
	 * Splits the current value into a whole part and a two-digit fraction. For example, "3.75"
	 * gives int_current 3 and float_current 75, and "-2.5" gives -2 and -50 because the cast
	 * truncates toward zero. Text that does not parse gives 0 and 0. The limits are truncated to
	 * int.
	 */
	private HashMap<String,Object> buildFloatExtras() {
		int currentFloatPart;
		int current;
		try {
			float currentValue = Float.parseFloat(parameter.getValue());
			current = (int) currentValue;
			float valueAsInt = (currentValue - current) * 100.0f;
			currentFloatPart = Math.round(valueAsInt);
		} catch (NumberFormatException e) {
			currentFloatPart = 0;
			current = 0;
			e.printStackTrace();
		}

		HashMap<String, Object> extras = new HashMap<>(6);
		extras.put("int_min", (int)parameter.getMinValue());
		extras.put("int_max", (int)parameter.getMaxValue());
		extras.put("int_current", current);
		extras.put("float_current", currentFloatPart);

		return extras;
	}

	/**
	 * Anything that is not a plain integer, such as "3.5", falls back to a current value of 0.
	 */
	private HashMap<String,Object> buildIntExtras() {
		int current;
		try {
			current = Integer.parseInt(parameter.getValue());
		} catch (NumberFormatException e) {
			current = 0;
			e.printStackTrace();
		}

		HashMap<String, Object> extras = new HashMap<>(3);
		extras.put("int_min", (int)parameter.getMinValue());
		extras.put("int_max", (int)parameter.getMaxValue());
		extras.put("int_current", current);
		return extras;
	}

	private void onCancelClicked(View v) {
		dismiss();
	}

	private void onSaveClicked(View v) {
		saveValue();
	}

	private void onClearClicked(View v) { cancelEdit(); }

	/**
	 * Saves the (new) parameter value to the BLE device
	 */
	private void saveValue() {
		// Flash characters send selectedSignal. Every other parameter that reaches here is cast to
		// IntegerParameter and sent with newValue. Save stays disabled while newValue is null
		// after a rejected input.
		if (device != null) {
			if (parameter.isFlashCharacter()) {
				device.writeFlashSignal(selectedSignal);
			} else {
				device.writeParameterValue((IntegerParameter) parameter, newValue);
			}
		}
		// The dialog is dismissed even when no device is attached.
		this.dismiss();
	}

	/**
	 * The return value is the id of the committed transaction from DialogFragment.show. LED
	 * intensity is detected by a case-insensitive match on the name "LED intens".
	 */
	public static int showEditor(Activity activity, BleDevice device, DeviceParameter parameter) {
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		Fragment prev = activity.getFragmentManager().findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		ParameterEditorDialog editorDialog = new ParameterEditorDialog();
		editorDialog.device = device;
		editorDialog.parameter = parameter;
		editorDialog.isLedIntensity = parameter.getName().equalsIgnoreCase("LED intens");
		return editorDialog.show(ft, TAG);
	}

	@Override
	public FlashSignalParameter resolveSelection(FlashSignal flashSignal, boolean allowWrite) {
		if (flashSignal != null) {
			FlashSignalParameter flashParameter = device.getParameters().getFlashSignal();
			if (flashParameter.isValidSignal(flashSignal)) {
				valueText.setText(flashSignal.getFormattedSignal());
				saveButton.setEnabled(true);
				valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.selvito_dark_blue));
				selectedSignal = flashSignal;
				if (allowWrite) {
					if (flashSignal.getIndex() == 999) {
						device.writeFlashPattern(selectedSignal);
					}
				}
			} else if (flashSignal.isStandard60()) {
				valueText.setText(R.string.fixed_light);
				saveButton.setEnabled(true);
				valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.selvito_dark_blue));
				selectedSignal = flashSignal;
			} else if (flashSignal.isZeroSignal()) {
				valueText.setText(R.string.off_light);
				saveButton.setEnabled(true);
				valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.selvito_dark_blue));
				selectedSignal = flashSignal;
			} else {
				// Clearing the selection and disabling Save keeps a rejected signal from being
				// written.
				selectedSignal = null;
				saveButton.setEnabled(false);
				valueText.setText(getString(R.string.out_of_range, flashSignal.getSignal()));
				valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.red));
			}
			return device.getParameters().getFlashSignal();
		}
		return null;
	}

	@Override
	public void onTextResult(String result, boolean enableSave) {
		// The display text is built before validation. Parameters with choices keep an empty
		// display text.
		String displayText = "";
		if (!parameter.hasChoices()) {
			if (parameter.hasUnit()) {
				displayText = getString(R.string.parameter_value_format_with_unit, result, parameter.getUnit());
			} else {
				displayText = getString(R.string.parameter_value_format_without_unit, result);
			}
		}

		switch(parameter.getName()) {
			case "deviceName": {
				boolean outOfRange;
				// Device names are checked by length against the parameter's min and max. For
				// example, with min 1 and max 20, an empty name is rejected.
				if (result.length() < parameter.getMinValue() || result.length() > parameter.getMaxValue()) {
					outOfRange = true;
				} else {
					outOfRange = false;
				}

				if (!outOfRange) {
					valueText.setText(displayText);
					newValue = result;
					saveButton.setEnabled(enableSave);
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.selvito_dark_blue));
				} else {
					newValue = null;
					saveButton.setEnabled(false);
					valueText.setText(getString(R.string.invalid_value));
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.red));
				}
				break;
			}
			case "duskTransitionLevel": {
				// Dusk must stay at least 50 below the dawn value currently stored on the device.
				// For example, dawn 200 gives max 150, so 151 is rejected.
				int max = Integer.parseInt(device.getParameters().findParameterByName("dawnTransitionLevel").getValue()) - 50;
				boolean outOfRange = Integer.parseInt(result) > max;

				if (!outOfRange) {
					valueText.setText(displayText);
					newValue = result;
					saveButton.setEnabled(enableSave);
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.selvito_dark_blue));
				} else {
					newValue = null;
					saveButton.setEnabled(false);
					valueText.setText(getString(R.string.out_of_range_dusk, max));
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.red));
				}

				break;
			}
			case "dawnTransitionLevel": {
				// Mirrors the dusk rule: dusk 100 gives min 150, so 149 is rejected.
				int min = Integer.parseInt(device.getParameters().findParameterByName("duskTransitionLevel").getValue()) + 50;
				boolean outOfRange = Integer.parseInt(result) < min;

				if (!outOfRange) {
					valueText.setText(displayText);
					newValue = result;
					saveButton.setEnabled(enableSave);
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.selvito_dark_blue));
				} else {
					newValue = null;
					saveButton.setEnabled(false);
					valueText.setText(getString(R.string.out_of_range_dawn, min));
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.red));
				}
				break;
			}

			case "staticLocationLongitude":
			case "staticLocationLatitude": {
				boolean outOfRange;
				// Empty input counts as 0. The pattern allows an optional minus sign, one to three
				// integer digits, and an optional point with up to seven decimals. So
				// "-45.1234567" and "12." pass, while "1234" fails before the range check.
				if ( "".equals(result) ) { result = "0"; }
				Pattern p = Pattern.compile("^(-?[0-9]{1,3}(\\.[0-9]{0,7})?)$");
				Matcher m = p.matcher(result);
				if (m.find()) {
					if (!result.equals("-")) {
						double newLocation;
						newLocation = Double.parseDouble(result);
						outOfRange = (newLocation < parameter.getMinValue() || newLocation > parameter.getMaxValue());
					} else { outOfRange = false; }
				} else { outOfRange = true; }

				if (!outOfRange) {
					valueText.setText(displayText);
					newValue = result;
					saveButton.setEnabled(enableSave);
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.selvito_dark_blue));
				} else {
					newValue = null;
					saveButton.setEnabled(false);
					valueText.setText(getString(R.string.out_of_range_location, parameter.getMinValue(), parameter.getMaxValue()));
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.red));
				}
				break;
			}
			default: {
				// All other parameters rely on the parameter's own isValidValue check.
				if (parameter.isValidValue(result)) {
					valueText.setText(displayText);
					newValue = result;
					saveButton.setEnabled(enableSave);
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.selvito_dark_blue));
				} else {
					newValue = null;
					saveButton.setEnabled(false);
					valueText.setText(getString(R.string.out_of_range, displayText));
					valueText.setTextColor(ContextCompat.getColor(device.getContext(), R.color.red));
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SelvitoDeviceParameterEditorDialogTheme);
		// Each new dialog starts with no accepted flash signal.
		selectedSignal = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_device_parameter_editor_fragment, container, false);

		View cancelButton = fragmentView.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener((v) -> onCancelClicked(v));

		saveButton = fragmentView.findViewById(R.id.button_save);
		saveButton.setOnClickListener((v) -> onSaveClicked(v));
		// Save stays off until an input widget reports a valid value. Long-date parameters are the
		// exception and start enabled.
		saveButton.setEnabled(false);

		valueText = fragmentView.findViewById(R.id.parameter_edit_newvalue);

		DeviceParameterType paramType;
		// Without a parameter or type, the dialog shows only its buttons and value text.
		if (null != parameter && null != parameter.getType()) {
			if (isLedIntensity) {
				paramType = DeviceParameterType.DEVICE_PARAMETER_LED_INTENSITY;
			} else {
				paramType = parameter.getType();
			}

			if (paramType == DeviceParameterType.DEVICE_PARAMETER_TYPE_LONG_DATE) {
				saveButton.setEnabled(true);
			}

			if (null != paramType) {
				FrameLayout inputContainer = fragmentView.findViewById(R.id.input_container);

				TextView titleText = fragmentView.findViewById(R.id.parameter_edit_name);
				titleText.setText(ParameterLabels.getLocalizedParameterName(getActivity(), parameter, device.productCode));

				String min = "", max = "";
				RelativeLayout inputLayout;
				if (parameter.getName().equals("dawnTransitionLevel")) {
					// Dawn's displayed lower bound is the stored dusk value plus 50. For example,
					// dusk 100 shows a range starting at "150". The extras still carry the
					// parameter's own minimum.
					HashMap<String,Object> extras = buildExtras(paramType);

					int min_int = Integer.parseInt(device.getParameters().findParameterByName("duskTransitionLevel").getValue()) + 50;
					min = Integer.valueOf(min_int).toString();
					ParameterInputView newInputView = new ParameterInputView(
							getActivity(), parameter, paramType, extras, this);
					inputLayout = (RelativeLayout) newInputView;
				} else if (parameter.getName().equals("duskTransitionLevel")) {
					HashMap<String,Object> extras = buildExtras(paramType);

					// Dusk's displayed upper bound is the stored dawn value minus 50. For example,
					// dawn 200 shows an upper bound of "150".
					int max_int = Integer.parseInt(device.getParameters().findParameterByName("dawnTransitionLevel").getValue()) - 50;
					max = Integer.valueOf(max_int).toString();
					ParameterInputView newInputView = new ParameterInputView(
							getActivity(), parameter, paramType, extras, this);
					inputLayout = (RelativeLayout) newInputView;
				} else if (parameter.isFlashCharacter()) {
					FlashSignalParameter flashParameter = device.getParameters().getFlashSignal();
					inputLayout = new FlashCharacterView(getActivity(), flashParameter, this);
				} else {
					ParameterInputView newInputView = new ParameterInputView(
							getActivity(), parameter, paramType, buildExtras(paramType), this);
					inputLayout = newInputView;
				}

				// Range text and the Clear button are set up only for parameters without choices.
				if (!parameter.hasChoices()) {
					Button clearButton = fragmentView.findViewById(R.id.button_clear);
					boolean isDeviceName = parameter.isDeviceName();
					boolean supportsReset = device.supportsReset();
					// Clear appears only for the device name, and only when the device supports
					// the reset that Clear sends.
					clearButton.setVisibility(isDeviceName && supportsReset ? View.VISIBLE : View.GONE);
					clearButton.setOnClickListener((v) -> onClearClicked(v));

					String rangeText = "";
					if (parameter.getName().equals("dawnTransitionLevel")) {
						rangeText = getActivity().getString(
								R.string.parameter_range_format_string, min,
								String.format(Locale.getDefault(), "%.0f", parameter.getMaxValue())
						);
					} else if (parameter.getName().equals("duskTransitionLevel")) {
						rangeText = getActivity().getString(
								R.string.parameter_range_format_string,
								String.format(Locale.getDefault(), "%.0f", parameter.getMinValue()), max);
					} else if ( parameter.getName().equals("datedShutdownStart") ) {
						// no range text for dated shutdown
					} else if ( parameter.getName().equals("datedShutdownEnd") ) {
						// no range text for dated shutdown
					} else {
						DeviceParameter limits;
						if (parameter.isFlashCharacter()) {
							limits = device.getParameters().getFlashSignal();
						} else {
							limits = parameter;
						}
						float minVal = limits.getMinValue();
						float maxVal = limits.getMaxValue();
						// Integer and pincode limits show as whole numbers. Other types use
						// Float.toString, so 0 and 100 appear as "0.0" and "100.0".
						boolean isInteger = paramType == DeviceParameterType.DEVICE_PARAMETER_TYPE_INTEGER || paramType == DeviceParameterType.DEVICE_PARAMETER_TYPE_PINCODE;
						String minString = isInteger ? Integer.toString((int)minVal, 10) : Float.toString(minVal);
						String maxString = isInteger ? Integer.toString((int)maxVal, 10) : Float.toString(maxVal);
						rangeText = getActivity().getString(
								R.string.parameter_range_format_string, minString,
								maxString
						);
					}

					// String parameters replace whatever range text was computed above, using
					// their own format with whole-number limits.
					if ( parameter.getType().equals(DeviceParameterType.DEVICE_PARAMETER_TYPE_STRING) ){
						rangeText = getActivity().getString(
							R.string.parameter_range_format_string_string,
							String.format(Locale.getDefault(), "%.0f", parameter.getMinValue()),
							String.format(Locale.getDefault(), "%.0f", parameter.getMaxValue())
						);
					}

					TextView rangeView = fragmentView.findViewById(R.id.parameter_edit_limit);
					// INVISIBLE hides the range line for flash characters but keeps its space in
					// the layout.
					if (parameter.isFlashCharacter()) {
						rangeView.setVisibility(View.INVISIBLE);
					} else {
						rangeView.setText(rangeText);
					}
				}
				// The chosen input widget is added to the container even when the range section
				// was skipped.
				inputContainer.addView(inputLayout);
			}
		}
		return fragmentView;
	}
}
