package app.compass;

import android.util.Log;

public abstract class LogHelper
{
    private static final int TAG_OFFSET;

    // Prefixes the name with "android_template", shortening long names
    public static String buildTag(String name)
    {
        int length = name.length();
        while(true)
        {
            String tag;
            // Example: "LocationState" (13 chars) exceeds 7, so it is cut to "Locati", giving a
            // 22-character tag.
            if(length > 23 - TAG_OFFSET)
                tag = (new StringBuilder()).append("android_template").append(name.substring(0, 22 - TAG_OFFSET)).toString();
            else
                tag = (new StringBuilder()).append("android_template").append(name).toString();
            return tag;
        }
    }

    public static void logDebug(String tag, String message)
    {
        if(Log.isLoggable(tag, Log.DEBUG))
            Log.d(tag, message);
    }

    public static String tagFor(Class clazz)
    {
        return buildTag(clazz.getSimpleName());
    }

    static 
    {
        // Equals the length of the 16-character "android_template" prefix, so tags stay within 23
        // characters.
        TAG_OFFSET = 16;
    }
}
