/*
 * Keeps the display unit system in a lazily created single instance. load() restores it, and
 * setUnits stores each change before telling every registered listener. Listeners are kept in
 * registration order and are called in that order.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Process-wide unit choice, persisted in the "selvitoDisplayUnits" preferences, with any number of
 * listeners.
 */
public class UnitsSettings {
    public enum UnitSystem {
        Metric,
        Imperial
    }
    private static UnitsSettings instance;
    private UnitSystem units;
    private ArrayList<UnitsListener> listeners;

    private UnitsSettings() {
        this.units = UnitSystem.Metric;
        this.listeners = new ArrayList<>();
    }

    public static UnitsSettings getInstance() {
        if (UnitsSettings.instance == null) {
            UnitsSettings.instance = new UnitsSettings();
        }

        return  UnitsSettings.instance;
    }

    /**
     * Iterates the live list, so a listener that adds or removes listeners inside onUnitsChanged
     * makes the loop throw ConcurrentModificationException.
     */
    private synchronized void notifyListeners() {

        for (UnitsListener listener : this.listeners) {
            listener.onUnitsChanged(this.units);
        }
    }

    public UnitSystem getUnits() {
        return this.units;
    }

    public void load(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoDisplayUnits", Context.MODE_PRIVATE);
        // As in SortSettings, a stored name that no longer matches a constant makes valueOf throw.
        this.units = UnitSystem.valueOf(settings.getString("display_units", UnitSystem.Metric.name()));

        this.notifyListeners();
    }

    public void addListener(UnitsListener listener) {
        // contains() uses equals(), so registering the same listener twice stores it once.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void setUnits(Context ctx, UnitSystem units) {
        this.units = units;

        SharedPreferences settings = ctx.getSharedPreferences("selvitoDisplayUnits", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("display_units", this.units.name());
        editor.apply();

        this.notifyListeners();
    }

    public void removeListener(UnitsListener listener) {
        // Since addListener never stores duplicates, this single remove drops the listener
        // completely.
        if (listener != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }
}
