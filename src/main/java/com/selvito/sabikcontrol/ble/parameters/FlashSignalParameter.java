/*
 * Holds the selectable flash signals: presets read from a JSON asset chosen by device type, then
 * one custom entry with index 999 that stays the last element, because every replacement
 * overwrites that slot. Custom signal text arrives as numbered segments through startCustomSignal
 * and addSegment, or through finishCustomSignal when no count is known. The TreeMap keeps the
 * segments sorted by index, and updateCustomSignal joins them with "+". It then either selects an
 * existing signal with the same pairs or overwrites the custom slot. getValue reports the selected
 * signal's name, so a selection must exist first.
 */
package com.selvito.sabikcontrol.ble.parameters;

import android.content.Context;
import android.util.Pair;

import app.device.AppUtils;

import app.device.AppSettings;

import com.google.common.base.Joiner;
import com.selvito.sabikcontrol.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashSignalParameter extends DeviceParameter {
    private boolean complete;
    private TreeMap<Integer, String> segments;
    /**
     * -1 means no count is pending; no map size ever equals it, so addSegment cannot complete
     * then.
     */
    private int expectedSegments;
    private Context context;
    private ArrayList<FlashSignal> signals;
    private FlashSignal selectedSignal;
    /**
     * Starts at Integer.MAX_VALUE and only decreases; startCustomSignal does not reset it.
     */
    private int minIndex;

    public FlashSignalParameter(Context context, DeviceParameters parameters) {
        super(parameters);

        this.context = context;
        segments = new TreeMap<>();
        signals = new ArrayList<>();
        complete = false;
        minIndex = Integer.MAX_VALUE;
        expectedSegments = -1;

        loadPresetSignals();

        String custom = AppSettings.getCustomSignal(this.context);
        // Falls back to a single pair with equal on and off times when no custom signal is stored.
        if (custom.isEmpty())
            custom = "0.50+0.50";

        // Appended after the presets so that it sits in the last slot, which prepareCustomSignal
        // and updateCustomSignal overwrite.
        signals.add(new FlashSignal(999, context.getString(R.string.parameter_flash_signal_value_custom),
                FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_CUSTOM, custom));

        name = context.getString(R.string.parameter_name_flash_signal);
    }

    private void loadPresetSignals() {
        String assetName = AppSettings.isSelvitoDevice(this.context) ? "flashes.json" : "carmanah_flash_code.json";
        String jsonText = AppUtils.readAssetText(this.context, assetName);

        // A JSONException stops the loop, so flashes read before the bad entry stay and the rest
        // are dropped; the custom entry is still added afterwards.
        try {
            JSONObject jsonRoot = new JSONObject(jsonText);
            JSONArray jsonFlashes = jsonRoot.getJSONArray("flashes");

            for (int i = 0; i < jsonFlashes.length(); i++)
            {
                JSONObject flash = jsonFlashes.getJSONObject(i);

                int index = flash.getInt("index");
                String name = flash.getString("name");
                String signal = flash.getString("signal");

                FlashSignal obj = new FlashSignal(index, name, FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_PRESET, signal);

                signals.add(obj);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setProperties(String properties) {
        this.properties = properties;
        parseProperties();
    }

    /**
     * Empty segments are ignored, and a repeated index overwrites without growing the count. After
     * startCustomSignal(4), segments at 10, 11, 12 and 13 complete on the fourth call, which
     * returns true.
     */
    public boolean addSegment(String property, int index){
        if (property.length() > 0) {
            minIndex = Math.min(index, minIndex);
            segments.put(index, property);

            if (expectedSegments == segments.size()) {
                expectedSegments = -1;
                complete = true;
                updateCustomSignal();
                return true;
            }
        }
        return false;
    }

    /**
     * indexOf matches by pairs. With rename, a match on a preset returns its position and leaves
     * the list unchanged. A match on the custom slot itself returns -1 without replacing it. In
     * every other case the custom slot is replaced with this signal's text, and -1 is returned.
     */
    public int prepareCustomSignal(FlashSignal parsed, boolean rename) {
        int index = signals.indexOf(parsed);
        if (index >= 0 && rename) {
            if (index != signals.size() - 1)
                return index;
        } else {
            FlashSignal custom = new FlashSignal(999, this.context.getString(R.string.parameter_flash_signal_value_custom),
                                                 FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_CUSTOM, parsed.getSignal());

            signals.set(signals.size() - 1, custom);
        }
        return -1;
    }

    // Places the signal as prepareCustomSignal does; while a custom signal is the selected one,
    // selects the entry that then holds it (a preset selected by its flash code stays selected).
    public void setFlashSignal(FlashSignal signal, boolean rename) {
        boolean customSelected = selectedSignal != null
                && selectedSignal.getType() == FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_CUSTOM;
        int index = prepareCustomSignal(signal, rename);
        if (customSelected) {
            selectedSignal = signals.get(index >= 0 ? index : signals.size() - 1);
        }
    }

    public ArrayList<FlashSignal> getSignals() {
        return signals;
    }

    /**
     * With segments starting at index 20, an offset of 3 gives 23. With no segments, minIndex is
     * Integer.MAX_VALUE, and any positive offset overflows to a negative number.
     */
    public int getIndexWithOffset(int positionWithOffset) {
        return minIndex + positionWithOffset;
    }

    public FlashSignal getSelectedSignal() {
        return selectedSignal;
    }

    /**
     * Every on and off value must pass the inherited isInRange; a signal with no pairs counts as
     * valid.
     */
    public boolean isValidSignal(FlashSignal signal) {
        List<Pair<Float, Float>> pairs = signal.getPairs();
        for (int i = 0; i < pairs.size(); i++) {
            Pair<Float, Float> pair = pairs.get(i);

            if (!isInRange(pair.first))
                return false;

            if (!isInRange(pair.second))
                return false;
        }
        return true;
    }

    /**
     * Matches the signal's own index field, not its list position; the first match wins. With no
     * match, the previous selection is kept.
     */
    public void selectSignalByIndex(int index) {
        for (FlashSignal s : signals) {
            if (s.getIndex() == index) {
                selectedSignal = s;
                break;
            }
        }
    }

    public void finishCustomSignal() {
        if (signals.size() > 0) {
            complete = true;
            updateCustomSignal();
        }
    }

    /**
     * A count of zero or less is ignored, keeping the old segments and the pending count.
     */
    public void startCustomSignal (int expectedCount) {
        if (expectedCount > 0) {
            segments.clear();
            expectedSegments = expectedCount;
        }
    }

    /**
     * Segments join in ascending index order. A joined text whose pairs match a preset or the
     * current custom entry selects that entry and leaves the list unchanged.
     */
    private void updateCustomSignal() {
        String result = Joiner.on("+").join(segments.values());
        FlashSignal signal = new FlashSignal(999, this.context.getString(R.string.parameter_flash_signal_value_custom),
                FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_CUSTOM, result);

        int index = signals.indexOf(signal);
        if (index >= 0)
            selectedSignal = signals.get(index);
        else {
            signals.set(signals.size() - 1, signal);
            selectedSignal = signal;
        }
    }

    @Override
    public String getValue() {
        // Throws NullPointerException until some signal has been selected.
        return this.selectedSignal.getName();
    }

    @Override
    public boolean isComplete() {
        return this.complete;
    }
}
