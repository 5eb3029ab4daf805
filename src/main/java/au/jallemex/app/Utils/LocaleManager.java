package au.jallemex.app.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import au.jallemex.app.app.Constants;

import java.util.Locale;

/**
 * Applies the app language chosen by the user, stored in the "LANGUAGE" preference file, whatever
 * the device language is.
 */
public class LocaleManager {
    private static final String LANGUAGE_PREFERENCES = "LANGUAGE";
    private static final String KEY_LANGUAGE = "language";

    public static String getLanguagePref(Context context) {
        return context.getSharedPreferences(LANGUAGE_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, Constants.DEFAULT_LANGUAGE);
    }

    /**
     * Updates the context's own resources and returns a context whose configuration carries the
     * stored language, for attachBaseContext.
     */
    public static Context setLocale(Context context) {
        Locale locale = new Locale(getLanguagePref(context));
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
