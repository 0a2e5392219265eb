/*
 * Writes a formatted number or a label into the end of a char buffer and returns how many chars it
 * used, so callers read from result.length minus that count. Numbers go through
 * FloatUtils.formatFloat with decimals chosen by resolveDecimals; the prefix then fills the
 * buffer's last slots and the suffix sits just before the number.
 */
package app.format;

import android.util.Log;

import lecho.lib.hellocharts.util.FloatUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ValueFormatterHelper
{
    private int fixedDecimals = Integer.MIN_VALUE;
    private char[] prefix = new char[0];

    
    /**
     * Stays '.' until initDecimalSeparator runs, which replaces it with the default locale's
     * separator, such as ',' in a locale that writes decimals with a comma.
     */
    private char decimalSeparator = '.';

    private char[] suffix = new char[0];

    public void applyPrefix(char[] result)
    {
        if (prefix.length > 0)
        {
            System.arraycopy(prefix, 0, result, result.length - prefix.length, prefix.length);
        }
    }

    public void initDecimalSeparator()
    {
        NumberFormat numberFormat = NumberFormat.getInstance();
        if (numberFormat instanceof DecimalFormat)
        {
            decimalSeparator =
                    ((DecimalFormat) numberFormat).getDecimalFormatSymbols().getDecimalSeparator();
        }
    }

    public int formatNumber(char[] result, float value, int digits)
    {
        // The end index is result.length minus the prefix length, leaving the last slots for
        // applyPrefix; with no prefix and value 1.5 at one decimal, "1.5" fills the last three
        // slots and 3 is returned.
        return FloatUtils.formatFloat(
                result, value, result.length - prefix.length, digits, decimalSeparator);
    }

    public int formatNumberDefault(char[] result, float value, int digits)
    {
        return formatWithLabel(result, value, digits, null);
    }

    public int formatWithLabel(
            char[] result, float value, int digits, char[] label)
    {
        if (label != null)
        {
            int length = label.length;
            // A label longer than the buffer is cut to the buffer length and only its first chars
            // are kept; value and digits are ignored on this path.
            if (length > result.length)
            {
                Log.w("ValueFormatterHelper",
                        "Label length is larger than buffer size(64chars), some chars will be skipped!");
                length = result.length;
            }
            System.arraycopy(label, 0, result, result.length - length, length);
            return length;
        }
        else
        {
            int formatNumberResultCharacterCount =
                    formatNumber(result, value, resolveDecimals(digits));
            applyPrefix(result);
            applySuffix(result, formatNumberResultCharacterCount);
            return formatNumberResultCharacterCount + getSuffix().length + getPrefix().length;
        }
    }

    public int formatLabelOnly(char[] result, float value, char[] label)
    {
        return formatWithLabel(result, value, 0, label);
    }

    public char[] getPrefix()
    {
        return prefix;
    }

    public int resolveDecimals(int digits)
    {
        // Any negative fixedDecimals, including the starting Integer.MIN_VALUE, lets the caller's
        // digits through; 0 or more overrides them.
        return fixedDecimals >= 0 ? fixedDecimals : digits;
    }

    public char[] getSuffix()
    {
        return suffix;
    }

    public void applySuffix(char[] result, int formatNumberResultCharacterCount)
    {
        if (suffix.length > 0)
        {
            System.arraycopy(suffix, 0, result,
                    result.length - formatNumberResultCharacterCount - prefix.length
                            - suffix.length, suffix.length);
        }
    }
}
