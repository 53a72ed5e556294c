/*
 * Builds a row with a spinner of flash signals and an edit button, and keeps the selection in step
 * with a FlashSignalParameter and a FlashSelectionListener. A spinner pick and a result from the
 * editor dialog both end in applySelection. That method asks the parameter set to prepare the
 * custom entry, moves the spinner to the resulting row, and lets the listener return a replacement
 * parameter set for later lookups. The edit button opens FlashSignalEditorDialogFragment for the
 * selected signal.
 */
package com.selvito.sabikcontrol.view;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import app.device.AppSettings;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.FlashSignalParameter;
import com.selvito.sabikcontrol.device.FlashSignalEditorDialogFragment;

public class FlashCharacterView extends RelativeLayout {

    private Activity activity;
    private Spinner spinner;
    /**
     * Replaced whenever the listener returns a non-null set; spinner positions are looked up in
     * this field, while the adapter keeps the signals it was filled with in the constructor.
     */
    private FlashSignalParameter parameterSet;
    private FlashSelectionListener listener;

    public FlashCharacterView(Activity activity, FlashSignalParameter parameters, FlashSelectionListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.parameterSet = parameters;
        inflate(activity, R.layout.view_input_flash_character, this);

        FlashSignal selectedSignal = parameters.getSelectedSignal();

        spinner = findViewById(R.id.flash_spinner);
        ArrayAdapter<FlashSignal> adapter = new ArrayAdapter<>(this.activity, R.layout.view_flash_signal_spinner_row, R.id.flash_character_name);
        adapter.addAll(parameters.getSignals());
        spinner.setAdapter(adapter);
        // getPosition matches the adapter's items with equals, so the selected signal is found by
        // value, not by reference.
        int selectedPosition = adapter.getPosition(selectedSignal);
        spinner.setSelection(selectedPosition);
        Button edit = findViewById(R.id.button_edit_flash);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FlashSignal newSignal = FlashCharacterView.this.parameterSet.getSignals().get(position);

                // Standard 60 signals cannot be edited, so the button is disabled for them and
                // enabled again for any other pick.
                if (newSignal.isStandard60()) {
                    edit.setEnabled(false);
                } else {
                    edit.setEnabled(true);
                }

                // manual is false here because the change came from the spinner, not from the
                // editor dialog.
                applySelection(newSignal, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        edit.setOnClickListener(v -> onEditClicked(v));
    }

    private void onCharacterChosen(FlashSignal chosenSignal) {
        applySelection(chosenSignal, true);
    }

    private void onEditClicked(View view) {
        FlashSignal currentSignal = (FlashSignal) spinner.getSelectedItem();

        //we need to use the custom character here only when is visible option of 'Custom' chosen
        //because user want to modify this custom signal
        if (currentSignal.getName().equals("Custom")) {
            // The last signal in the parameter set is taken as the stored custom signal; it
            // replaces the spinner item when it has at least one pair, or when its pairs equal the
            // selected item's pairs.
            FlashSignal currentCustomSignal = parameterSet.getSignals().get(parameterSet.getSignals().size() - 1);

            if (currentCustomSignal.getPairs().size() > 0 || currentSignal.getPairs().equals(currentCustomSignal.getPairs())) {
                currentSignal = currentCustomSignal;
            }
        }

        // The dialog result comes back through onCharacterChosen, which applies it as a manual
        // selection.
        FlashSignalEditorDialogFragment.show(activity, parameterSet, currentSignal, chosenSignal -> {
            onCharacterChosen(chosenSignal);
        });
    }

    private void applySelection(FlashSignal signal, boolean manual) {
        int selection = parameterSet.prepareCustomSignal(signal, true);

        //Selection not found because chosen Signal doesn't exist in the list
        //now we need to select 'last' character name from the list
        //named 'Custom'
        if (selection == -1) {
            // The last spinner row is taken as the Custom entry, and the signal's string is also
            // stored through AppSettings.setCustomSignal.
            spinner.setSelection(spinner.getCount() - 1);

            AppSettings.setCustomSignal(activity, signal.getSignal());
        } else {
            spinner.setSelection(selection);
        }

        if (listener != null) {
            FlashSignalParameter updatedParameter = listener.resolveSelection(signal, manual);

            if (updatedParameter != null) {
                parameterSet = updatedParameter;
            }
        }
    }
}
