/*
 * Parses a flash signal string of on and off durations joined by "+" into (on, off) float pairs
 * once, in the constructor, and keeps its index, display name and preset or custom type alongside.
 * getPairs, getMinOnTime and equals all read that parsed list. Equality compares only the pairs,
 * so signals with different names or indexes but the same timings are equal. getFormattedSignal,
 * isStandard60 and isZeroSignal work on the raw string instead.
 */
package com.selvito.sabikcontrol.ble.parameters;

import android.util.Log;
import android.util.Pair;

import app.device.ParameterLabels;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class FlashSignal {
    private static final String TAG = "FlashSignal";

    private FlashSignalType type;
    private ArrayList<Pair<Float, Float>> pairs;
    private String signal;
    private String name;
    private int index;

    public enum FlashSignalType {
        FLASH_SIGNAL_TYPE_PRESET, FLASH_SIGNAL_TYPE_CUSTOM
    }

    public FlashSignal (int index, String name, FlashSignalType type, String signal) {
        this.name = name;
        this.index = index;
        this.type = type;
        this.signal = signal;
        this.pairs = new ArrayList<>(1);
        parsePairs();
    }

    /**
     * The plus must be escaped because split takes a regex. Tokens are read two at a time as on,
     * then off. An odd token count leaves the list empty, e.g. "1+2+3" only logs. A non-numeric
     * pair is skipped on its own, so "1+x+2+3" keeps just (2, 3).
     */
    private void parsePairs() {
        final String separator = "\\+";
        String[] split = signal.split(separator);
        int splitLength = split.length;
        int splitMod = splitLength % 2;

        if (splitMod == 0) {
            for (int i = 0; i < split.length; i = i+2) {
                String sOn = split[i];
                String sOff = split[i+1];

                if (ParameterLabels.isNumeric(sOn) && ParameterLabels.isNumeric(sOff)) {
                    float fOn = Float.parseFloat(sOn);
                    float fOff = Float.parseFloat(sOff);

                    Pair<Float, Float> pair = new Pair<>(fOn, fOff);
                    pairs.add(pair);
                } else
                    Log.e(TAG, "Flash signal value(s) not numeric - Unable to parse!");
            }
        } else {
            Log.e(TAG, "Flash signal count not dividable by two (2) - " + splitLength + " % 2 = " + splitMod + " - Unable to parse!");
            Log.e(TAG, "Flash signal count not dividable by two (2) - " + signal);
        }
    }

    public int getPairCount() {
        return pairs.size();
    }

    public List<Pair<Float, Float>> getPairs() {
        return pairs;
    }

    public String getSignal() {
        return signal;
    }

    /**
     * After every fifth token that is not the last, a line break follows the plus. Twelve tokens
     * break after the fifth and tenth, as in "a+b+c+d+e+\nf+...".
     */
    public String getFormattedSignal() {
        String[] split = signal.split("\\+");
        String modified = "";
        for (int i = 0; i < split.length; i++) {
            modified += split[i];
            if (split.length > i + 1)
                modified += "+";
            int x = i + 1;
            if (i > 0 && x % 5 == 0 && split.length > x)
                modified += "\n";
        }
        return modified;
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public boolean equals(Object object)
    {
        // The instanceof test also rejects null. Pairs are compared in order, so the same pairs in
        // another sequence are not equal.
        if (!(object instanceof FlashSignal))
            return false;

        if (object == this)
            return true;

        FlashSignal obj = (FlashSignal)object;

        return ImmutableList.copyOf(this.pairs).equals(ImmutableList.copyOf(obj.pairs));
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns Float.MAX_VALUE when there are no pairs, such as after a failed parse.
     */
    public float getMinOnTime() {
        float minimum = Float.MAX_VALUE;
        for (Pair<Float, Float> pair : pairs) {
            if (pair.first < minimum)
                minimum = pair.first;
        }
        return minimum;
    }

    @Override
    public String toString() {
        return name;
    }

    public FlashSignalType getType() {
        return type;
    }

    /**
     * Compares raw text, so an equal timing written as "60.0+0" does not match.
     */
    public boolean isStandard60() {
        return signal.equals("60+0");
    }

    /**
     * Only these two spellings count; "0+0.0" is not treated as zero.
     */
    public boolean isZeroSignal() {
        return signal.equals("0+0") || signal.equals("0.0+0.0");
    }
}
