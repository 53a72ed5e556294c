/*
 * Shows a signal-bars icon in a frame that fills its parent, choosing one of five drawables from
 * an integer signal reading. setImageWithSignalStrength sorts the reading into a strength
 * constant, and setSignalStrength swaps the image using resource ids held in fields. initialize
 * fills those ids with the dark set, and useWhiteIcons overwrites them with the white set, so each
 * update uses whichever set was stored last.
 */
package com.selvito.sabikcontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvito.sabikcontrol.R;

public class BleSignalView extends FrameLayout {

    public enum BleSignalStrength {
        BLE_SIGNAL_STRENGTH_NO_SIGNAL,
        BLE_SIGNAL_STRENGTH_1_STEP,
        BLE_SIGNAL_STRENGTH_2_STEPS,
        BLE_SIGNAL_STRENGTH_3_STEPS,
        BLE_SIGNAL_STRENGTH_FULL
    };

    private ImageView signalImage;

    private int noSignalResId;
    private int weakestResId;
    private int weakResId;
    private int goodResId;
    private int fullResId;

    private boolean whiteTheme = false;

    public BleSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    private void initialize() {
        signalImage = new ImageView(getContext());
        // The full-signal icon stays on screen until the first reading arrives.
        signalImage.setImageResource(R.drawable.ble_signal_full);
        addView(signalImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (whiteTheme) {
            noSignalResId = R.drawable.ble_signal_no_white;
            weakestResId = R.drawable.ble_signal_weekest_white;
            weakResId = R.drawable.ble_signal_week_white;
            goodResId = R.drawable.ble_signal_good_white;
            fullResId = R.drawable.ble_signal_full_white;
        } else {
            noSignalResId = R.drawable.ble_signal_no;
            weakestResId = R.drawable.ble_signal_weekest;
            weakResId = R.drawable.ble_signal_week;
            goodResId = R.drawable.ble_signal_good;
            fullResId = R.drawable.ble_signal_full;
        }
    }

    private void setSignalStrength(BleSignalStrength strength) {
        switch (strength) {
            case BLE_SIGNAL_STRENGTH_NO_SIGNAL:
                signalImage.setImageResource(noSignalResId);
                break;
            case BLE_SIGNAL_STRENGTH_1_STEP:
                signalImage.setImageResource(weakestResId);
                break;
            case BLE_SIGNAL_STRENGTH_2_STEPS:
                signalImage.setImageResource(weakResId);
                break;
            case BLE_SIGNAL_STRENGTH_3_STEPS:
                signalImage.setImageResource(goodResId);
                break;
            case BLE_SIGNAL_STRENGTH_FULL:
                signalImage.setImageResource(fullResId);
                break;
            default:
                break;
        }
    }

    /**
     * Changes only the stored ids; the icon on screen stays as it is until the next
     * setImageWithSignalStrength call redraws it from the white set.
     */
    public void useWhiteIcons() {
        whiteTheme = true;

        noSignalResId = R.drawable.ble_signal_no_white;
        weakestResId = R.drawable.ble_signal_weekest_white;
        weakResId = R.drawable.ble_signal_week_white;
        goodResId = R.drawable.ble_signal_good_white;
        fullResId = R.drawable.ble_signal_full_white;
    }

    /**
     * The thresholds are: -50 and above is full, -65 to -51 is three steps, -79 to -66 is two
     * steps, and -80 or lower is one step. For example, -70 fails the first two tests and passes
     * -70 > -80, so it shows the weak icon, while exactly -80 falls through to the weakest icon.
     * No reading reaches BLE_SIGNAL_STRENGTH_NO_SIGNAL through this method.
     */
    public void setImageWithSignalStrength(int signalStrength) {
        if (signalStrength >= -50) {
            setSignalStrength(BleSignalStrength.BLE_SIGNAL_STRENGTH_FULL);
        } else if (signalStrength < -50 && signalStrength >= -65) {
            setSignalStrength(BleSignalStrength.BLE_SIGNAL_STRENGTH_3_STEPS);
        } else if (signalStrength < -65 && signalStrength > -80) {
            setSignalStrength(BleSignalStrength.BLE_SIGNAL_STRENGTH_2_STEPS);
        } else {
            setSignalStrength(BleSignalStrength.BLE_SIGNAL_STRENGTH_1_STEP);
        }
    }

}
