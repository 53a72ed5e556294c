/*
 * Reads an on duration and an off duration from two edit fields inside this view and returns them
 * as one text pair such as 1.5+0.25. Each value is clamped to 0.05 through 60 and formatted with a
 * dot as the decimal separator and at most three decimals.
 */
package com.selvito.sabikcontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.selvito.sabikcontrol.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FlashPairView extends RelativeLayout {

    public FlashPairView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getFlashPairString() {
        EditText onValue = findViewById(R.id.flash_on_value_edit);
        EditText offValue = findViewById(R.id.flash_off_value_edit);

        String onText = onValue.getText().toString();
        String offText = offValue.getText().toString();

        // An empty field counts as 0, which the clamp then raises to 0.05; text that is not a
        // number makes parseDouble throw.
        if (onText.length() == 0) {
            onText = "0";
        }
        if (offText.length() == 0) {
            offText = "0";
        }

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        // Fixing the separator keeps the output the same in every device locale; for example, 75
        // becomes 60, 0 becomes 0.05 and 1.23456 becomes 1.235.
        DecimalFormat format = new DecimalFormat("#.###", symbols);

        onText = format.format(clampDuration(Double.parseDouble(onText)));
        offText = format.format(clampDuration(Double.parseDouble(offText)));

        Log.d("TEST", "getFlashPairString()" + onText + " " + offText);

        return onText + "+" + offText;
    }

    private double clampDuration(double value) {
        double max = 60.0;
        double min = 0.05;

        if (value > max) value = max;
        if (value < min) value = min;

        return value;
    }
}
