/*
 * Dialog for editing a custom flash signal as rows of on/off durations. show() removes any dialog
 * with the same tag, stores the parameter, signal, host and listener on a new instance and shows
 * it, and onCreateView rebuilds one row per stored pair. While the user types, an input filter
 * keeps each field within 0 and the parameter's maximum. When a field loses focus, its value is
 * clamped to 0.050–60 and rewritten with at most three decimals. Saving joins the rows into a new
 * custom FlashSignal, passes it to the listener and dismisses the dialog.
 */
package com.selvito.sabikcontrol.device;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.FlashSignalParameter;
import com.selvito.sabikcontrol.view.FlashPairView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FlashSignalEditorDialogFragment extends DialogFragment {

    public interface OnFlashSignalSavedListener {
        void onFlashSignalSaved(FlashSignal flashSignal);
    }
    /**
     * May be null, in which case saving only dismisses the dialog.
     */
    private OnFlashSignalSavedListener saveListener;
    /**
     * Activity whose inflater builds the pair rows; it is assigned in show() before the dialog is
     * shown.
     */
    private Activity host;

    /**
     * Bounds are inclusive. For example, 75 becomes 60.0 and 0.01 becomes 0.050.
     */
    private double clampValue(double value) {
        Log.d("TEST", "onFocusChange() " + value);
        // upper limit
        if (value > 60.0) {
            value = 60.0;
        }

        // lower limit
        if (value < 0.050) {
            value = 0.050;
        }

        return value;
    }

    /**
     * Empty text is left as it is. Otherwise "0.01" is rewritten as "0.05" and "1.23456" as
     * "1.235".
     */
    private void onOnValueFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            String text = ((EditText)v).getText().toString();
            if (text.length() > 0) {

                // clamp value within range
                double value = clampValue(Double.parseDouble(text));

                // configure decimal format
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
                // A fixed '.' separator keeps the rewritten text parseable by Float.parseFloat,
                // which it must be because setText runs the field's FlashValueFilter.
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(',');

                DecimalFormat df = new DecimalFormat("#.###", symbols);

                ((EditText)v).setText(df.format(value));
            }
        }
    }

    /**
     * Same clamping and formatting as the on-value handler, applied to the off field.
     */
    private void onOffValueFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            String text = ((EditText)v).getText().toString();
            if (text.length() > 0) {

                // clamp value within range
                double value = clampValue(Double.parseDouble(text));

                // configure decimal format
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(',');

                DecimalFormat df = new DecimalFormat("#.###", symbols);

                ((EditText)v).setText(df.format(value));
            }
        }
    }

    /**
     * Accepts an edit only if the whole resulting text parses as a float within the bounds.
     * Returning "" replaces the edited range with nothing, so a rejected insertion is dropped, but
     * a deletion still takes effect even if the remaining text no longer parses. For example, with
     * a maximum of 40, typing "0" after "5" gives "50" and is dropped. Text such as "0" passes
     * here and is raised to 0.050 only on focus loss.
     */
    private class FlashValueFilter implements InputFilter {

        private float min;
        private float max;

        public FlashValueFilter(float min, float max) {
            this.min = min;
            this.max = max;

        }
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate is the existing text with dest's dstart..dend replaced by the new
                // characters.
                float input = Float.parseFloat(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()));
                // Returning null keeps the typed characters unchanged.
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            return "";
        }

        private boolean isInRange(float a, float b, float c) {
            // The check works whichever bound is larger, and both ends are inclusive.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Supplies the maximum used by each row's input filter.
     */
    private FlashSignalParameter parameter;
    /**
     * Source of the rows shown when the view is built; replaced by the new signal on save.
     */
    private FlashSignal flashSignal;

    /**
     * One FlashPairView per pair; child order is the order of the pairs in the saved string.
     */
    private LinearLayout pairContainer;

    /**
     * Rows past the ninth are silently ignored. Initial values are applied only when both are
     * nonzero, so (0, 0) from the add button gives a blank row. They are written before the
     * filters are installed and so are not range-checked.
     */
    private void addPairRow(Float defaultOnValue, Float defaultOffValue) {

        // maximum number of pairs allowed is 9
        if (pairContainer.getChildCount() >= 9) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater)this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.view_flash_pair_row, null);

        pairContainer.addView(row, pairContainer.getChildCount());

        row.requestFocus();

        ImageButton button = row.findViewById(R.id.delete_row_button);
        button.setOnClickListener((View v) -> removePairRow(row, v));

        EditText onValueEdit = row.findViewById(R.id.flash_on_value_edit);
        onValueEdit.setOnFocusChangeListener((View v, boolean hasFocus) -> onOnValueFocusChanged(v, hasFocus));

        EditText offValueEdit = row.findViewById(R.id.flash_off_value_edit);
        offValueEdit.setOnFocusChangeListener((View v, boolean hasFocus) -> onOffValueFocusChanged(v, hasFocus));

        // set initial values when provided
        if (defaultOnValue != 0.0f && defaultOffValue != 0.0f) {
            onValueEdit.setText(defaultOnValue.toString());
            offValueEdit.setText(defaultOffValue.toString());
        }

        // set minimum and maximum for on/off values
        float max = parameter.getMaxValue();
        onValueEdit.setFilters(new InputFilter[] { new FlashValueFilter(0f, max) });
        offValueEdit.setFilters(new InputFilter[] { new FlashValueFilter(0f, max) });
    }

    /**
     * The button argument is unused. The last remaining row cannot be removed.
     */
    private void removePairRow(View row, View button) {

        // only allow delete when more than 1 view left
        if (pairContainer.getChildCount() > 1) {
            pairContainer.removeView(row);
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onSaveClicked(View v) {
        saveAndDismiss();
    }

    private void onAddPairClicked(View v) {
        addPairRow(0.0f, 0.0f);
    }

    /**
     * Joins each row's pair string with "+": rows "A" and "B" give "A+B", and no rows give "".
     * Each child must be a FlashPairView or the cast fails.
     */
    private String buildFlashPairString() {

        String pairsStr = "";

        for (int i = 0; i < pairContainer.getChildCount(); i++) {
            if (pairsStr.length() > 0) {
                pairsStr += "+";
            }

            FlashPairView rowView = (FlashPairView)pairContainer.getChildAt(i);

            // add pair to list
            pairsStr += rowView.getFlashPairString();
        }

        return pairsStr;
    }

    /**
     * Clearing first keeps a rebuilt view from holding duplicate rows. Pairs beyond nine are
     * dropped by addPairRow.
     */
    private void restorePairRows() {

        pairContainer.removeAllViews();

        for (Pair<Float, Float> pair : flashSignal.getPairs()) {
            addPairRow(pair.first, pair.second);
        }
    }

    /**
     * Builds a custom signal with the fixed id 999 and the localized custom name, and stores it
     * before notifying the listener.
     */
    private void saveAndDismiss() {
        String signal = buildFlashPairString();
        String name = getString(R.string.parameter_flash_signal_value_custom);
        FlashSignal saved = new FlashSignal(999, name, FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_CUSTOM, signal);
        this.flashSignal = saved;

        if (this.saveListener != null) {
            this.saveListener.onFlashSignalSaved(saved);
        }

        dismiss();
    }

    /**
     * Removal of the old dialog, the back-stack entry and the new dialog all go into one
     * transaction. The fields are set before show() so that onCreateView can use them. Returns the
     * back-stack id that DialogFragment.show gives.
     */
    public static int show(Activity host, FlashSignalParameter parameter, FlashSignal flashSignal, OnFlashSignalSavedListener listener) {

        FragmentTransaction ft = host.getFragmentManager().beginTransaction();
        Fragment prev = host.getFragmentManager().findFragmentByTag("FlashSignalEditorDialogFragmentTag");

        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog
        FlashSignalEditorDialogFragment editor = new FlashSignalEditorDialogFragment();

        // set parameter about to be edited
        editor.parameter = parameter;
        editor.flashSignal = flashSignal;
        editor.host = host;
        editor.saveListener = listener;

        return editor.show(ft, "FlashSignalEditorDialogFragmentTag");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(true);

        // The dialog has no title bar and uses the editor theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SelvitoDeviceParameterEditorDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flash_signal_editor_fragment, container, false);

        view.findViewById(R.id.button_cancel).setOnClickListener((View v) -> onCancelClicked(v));
        view.findViewById(R.id.button_save).setOnClickListener((View v) -> onSaveClicked(v));
        view.findViewById(R.id.button_add_pair).setOnClickListener((View v) -> onAddPairClicked(v));

        pairContainer = view.findViewById(R.id.flash_pair_container);

        // Must run after pairContainer is assigned, because addPairRow reads it.
        restorePairRows();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
