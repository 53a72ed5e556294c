/*
 * Shows a battery icon in a frame that fills its parent, picking one of six drawables from a
 * numeric level and a charging flag. setBatteryLevel sorts the level into a strength constant and
 * passes it to setBatteryPower, which swaps the image. initialize must run first so that the image
 * view and the six resource ids exist.
 */
package com.selvito.sabikcontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvito.sabikcontrol.R;

public class BleBatteryView extends FrameLayout {

    /**
     * The constants are three levels, each with and without charging; setBatteryPower maps each
     * constant to one stored drawable id.
     */
    public enum BleBatteryStrength {
        BLE_BATTERY_POWER_LOW,
        BLE_BATTERY_POWER_MEDIUM,
        BLE_BATTERY_POWER_HIGH,
        BLE_BATTERY_POWER_LOW_CHARGING,
        BLE_BATTERY_POWER_MEDIUM_CHARGING,
        BLE_BATTERY_POWER_HIGH_CHARGING
    };

    private int lowResId;
    private int mediumResId;
    private int highResId;

    private int lowChargingResId;
    private int mediumChargingResId;
    private int highChargingResId;

    /**
     * Holds the last charging flag passed to setBatteryLevel; it is used only inside that call to
     * pick the icon set.
     */
    private boolean charging;

    private ImageView batteryImage;

    public BleBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    private void initialize() {
        batteryImage = new ImageView(getContext());
        // Until the first setBatteryLevel call the view shows the empty, non-charging icon, the
        // same drawable that lowResId gets below.
        batteryImage.setImageResource(R.drawable.battery_empty);
        addView(batteryImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //setup charging icons
        lowChargingResId = R.drawable.battery_empty_chrg;
        mediumChargingResId = R.drawable.battery_half_chrg;
        highChargingResId = R.drawable.battery_full_chrg;

        //setup non-charging icons
        lowResId = R.drawable.battery_empty;
        mediumResId = R.drawable.battery_half;
        highResId = R.drawable.battery_full;
    }

    /**
     * Only swaps the drawable and does not record the strength, so the image shown is the view's
     * only level state.
     */
    private void setBatteryPower(BleBatteryStrength strength) {
        switch (strength) {
            case BLE_BATTERY_POWER_HIGH:
                batteryImage.setImageResource(highResId);
                break;
            case BLE_BATTERY_POWER_MEDIUM:
                batteryImage.setImageResource(mediumResId);
                break;
            case BLE_BATTERY_POWER_LOW:
                batteryImage.setImageResource(lowResId);
                break;
            case BLE_BATTERY_POWER_HIGH_CHARGING:
                batteryImage.setImageResource(highChargingResId);
                break;
            case BLE_BATTERY_POWER_MEDIUM_CHARGING:
                batteryImage.setImageResource(mediumChargingResId);
                break;
            case BLE_BATTERY_POWER_LOW_CHARGING:
                batteryImage.setImageResource(lowChargingResId);
                break;
            default:
                break;
        }
    }

    /**
     * Both icon sets use the same buckets: 70 and up is high, 8 to 69 is medium, and anything
     * below 8, including negative values, is low. For example, level 45 while charging gives
     * BLE_BATTERY_POWER_MEDIUM_CHARGING and the half-charging icon, and level 7 without charging
     * gives the empty icon.
     */
    public void setBatteryLevel(int level, boolean isCharging) {
        charging = isCharging;

        if (this.charging) {
            if (level >= 70){
                setBatteryPower(BleBatteryStrength.BLE_BATTERY_POWER_HIGH_CHARGING);
            }else if (level >= 8){
                setBatteryPower(BleBatteryStrength.BLE_BATTERY_POWER_MEDIUM_CHARGING);
            }else{
                setBatteryPower(BleBatteryStrength.BLE_BATTERY_POWER_LOW_CHARGING);
            }
        } else {
            if (level >= 70){
                setBatteryPower(BleBatteryStrength.BLE_BATTERY_POWER_HIGH);
            } else if (level >= 8) {
                setBatteryPower(BleBatteryStrength.BLE_BATTERY_POWER_MEDIUM);
            } else {
                setBatteryPower(BleBatteryStrength.BLE_BATTERY_POWER_LOW);
            }
        }
    }

}
