/*
 * Converts measurement values between a source unit and one paired display unit: metres to yards,
 * and degrees Celsius to Fahrenheit. A lazily created single instance holds a map, keyed by source
 * unit, with one UnitConversion per unit. convertToDisplay and parseAndConvert go forward to the
 * paired unit and parseAndConvertBack goes back, while units with no entry pass through unchanged.
 * getPairedUnit and hasConversion let callers choose the unit label and decide whether conversion
 * applies.
 */
package app.device;

import java.util.HashMap;

public class UnitConverter
{
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static UnitConverter instance;
    /**
     * Keyed by the source unit exactly as written, so "M" or "C" find no entry and pass through
     * unconverted.
     */
    private HashMap<String, UnitConversion> conversions;

    private UnitConverter()
    {
        conversions = new HashMap<String, UnitConversion>(2);

        conversions.put("m", new UnitConversion("m", "yd")
        {
            @Override
            float convertForward(float value)
            {
                // One metre is 1.093613 yards, so 100 m displays as about 109.36 yd.
                return value * 1.093613f;
            }

            @Override
            float convertBackward(float value)
            {
                // Dividing by the same factor undoes the forward step, up to float rounding.
                return value / 1.093613f;
            }
        });

        conversions.put("°C", new UnitConversion("°C", "°F")
        {
            @Override
            float convertForward(float value)
            {
                // For example, 20 °C gives 9*20/5+32 = 68 °F.
                return 9.0f*value/5.0f + 32.0f;
            }

            @Override
            float convertBackward(float value)
            {
                // The inverse of the forward formula: 68 °F gives (68-32)*5/9 = 20 °C.
                return (value - 32.0f)*5.0f/9.0f;
            }
        });
    }

    public static UnitConverter getInstance()
    {
        if (instance == null)
        {
            instance = new UnitConverter();
        }
        return instance;
    }

    public float convertToDisplay(float value, String unit)
    {
        UnitConversion con = conversions.get(unit);

        if (con != null)
        {
            value = con.convertForward(value);
        }

        return value;
    }

    /**
     * Float.valueOf throws NumberFormatException for non-numeric text before any conversion
     * happens.
     */
    public float parseAndConvert(String value, String unit)
    {
        UnitConversion con = conversions.get(unit);

        if (con != null)
        {
            return con.convertForward(Float.valueOf(value));
        }
        else
        {
            return Float.valueOf(value);
        }
    }

    /**
     * Parse a string as float and convert back into original unit.
     *
     * @param value value in the converted unit
     * @param unit original unit
     * @return value in the original unit
     */
    public float parseAndConvertBack(String value, String unit)
    {
        // The lookup uses the original unit, for example "m", so the text is read as yards and
        // "10" returns 9.144.
        UnitConversion con = conversions.get(unit);

        if (con != null)
        {
            return con.convertBackward(Float.valueOf(value));
        }
        else
        {
            return Float.valueOf(value);
        }
    }

    public String getPairedUnit(String unit)
    {
        UnitConversion con = conversions.get(unit);
        if (con != null)
        {
            return con.pairedUnit;
        }
        else
        {
            return unit;
        }
    }

    /**
     * True only for units with a map entry, because an unknown unit is its own pair; null also
     * gives false.
     */
    public boolean hasConversion(String unit)
    {
        return unit != null && !unit.equals(getPairedUnit(unit));
    }

    private abstract class UnitConversion
    {
        String pairedUnit;

        UnitConversion(String sourceUnit, String targetUnit)
        {
            // sourceUnit is not stored; only the map key ties a conversion to its source unit.
            pairedUnit = targetUnit;
        }

        abstract float convertForward(float value);

        abstract float convertBackward(float value);
    }
}
