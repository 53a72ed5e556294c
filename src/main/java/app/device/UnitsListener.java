/*
 * Callback that receives the unit system each time UnitsSettings loads or changes it.
 */
package app.device;

public interface UnitsListener {
    void onUnitsChanged(UnitsSettings.UnitSystem units);
}
