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

    /**
     * Both edit fields must exist among this layout's children. Text that is not a number makes
     * parseDouble throw NumberFormatException.
     */
    public String getFlashPairString() {
        EditText onValue = findViewById(R.id.flash_on_value_edit);
        EditText offValue = findViewById(R.id.flash_off_value_edit);

        String str1 = onValue.getText().toString();
        String str2 = offValue.getText().toString();

        // An empty field counts as zero, which clamping then raises to 0.05.
        if (str1.length() == 0) {
            str1 = "0";
        }
        if (str2.length() == 0) {
            str2 = "0";
        }

        // The separators are fixed so the result reads the same in every locale. For example, on
        // 0.5 and off empty gives "0.5+0.05".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        DecimalFormat df3 = new DecimalFormat("#.###", symbols);

        str1 = df3.format(clampDuration(Double.parseDouble(str1)));
        str2 = df3.format(clampDuration(Double.parseDouble(str2)));

        Log.d("TEST", "getFlashPairString()" + str1 + " " + str2);

        return new String(str1 + "+" + str2);
    }

    /**
     * Keeps each duration between 0.05 and 60, so 100 becomes 60 and 0 becomes 0.05.
     */
    private double clampDuration(double value) {
        double max = 60.0;
        double min = 0.05;

        if (value > max) value = max;
        if (value < min) value = min;

        return value;
    }
}
