/*
 * Adapts ValueFormatterHelper to the chart library's ValueFormatter: values use the locale's
 * decimal separator, set once in the constructor, and axis values print their own label
 * characters.
 */
package app.format;

import lecho.lib.hellocharts.model.AxisValue;

public class ChartValueFormatter implements ValueFormatter
{
    private ValueFormatterHelper helper = new ValueFormatterHelper();

    public ChartValueFormatter()
    {
        helper.initDecimalSeparator();
    }

    @Override
    public int formatValue(char[] formattedValue, float value, int digits)
    {
        return helper.formatNumberDefault(formattedValue, value, digits);
    }

    @Override
    public int formatLabel(char[] result, AxisValue label)
    {
        return helper.formatLabelOnly(result, label.getValue(), label.getLabelAsChars());
    }
}
