/*
 * Interface for writing a chart value or an axis label into a caller-supplied char array,
 * returning an int.
 */
package app.format;

import lecho.lib.hellocharts.model.AxisValue;

public interface ValueFormatter
{
    int formatValue(char[] formattedValue, float value, int digits);

    int formatLabel(char[] result, AxisValue label);
}
