/*
 * Copies the context's configuration, sets a Locale for the given language on the copy, and
 * returns a new context built from it. Because a copy is changed, the original context's
 * configuration stays as it was.
 */
package com.lanrivel.gpscompassnavigator.ui.base;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public abstract class LocaleHelper {

    /**
     * A context whose resources use the given language.
     */
    public static Context wrapContext(Context context, String language) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
