/*
 * Builds log tags from a class's simple name and writes debug messages only when that tag is
 * loggable at DEBUG level.
 */
package app.compass;

import android.util.Log;

public abstract class LogHelper
{
    private static final int TAG_OFFSET = 16;

    // Prefixes the name with "android_template", shortening long names
    public static String buildTag(String name)
    {
        // The prefix is 16 characters, so names over 7 characters are cut to 6, giving 22
        // characters in all; for example "MainActivity" becomes "android_templateMainAc", and
        // shorter names give at most 23.
        if(name.length() > 23 - TAG_OFFSET)
            return "android_template" + name.substring(0, 22 - TAG_OFFSET);
        else
            return "android_template" + name;
    }

    public static void logDebug(String tag, String message)
    {
        // Log.isLoggable checks the level set for this tag, so debug output stays hidden unless
        // that level is enabled.
        if(Log.isLoggable(tag, Log.DEBUG))
            Log.d(tag, message);
    }

    public static String tagFor(Class clazz)
    {
        return buildTag(clazz.getSimpleName());
    }
}
