/*
 * Reads the private preferences file sea_prefs and the package's versionName. getConfigVersion and
 * getAppVersion take their Context from AppContext, so it must be set before they run, while
 * getString takes a Context as a parameter.
 */
package com.galnolio.sea;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The SDK's SharedPreferences file and the running app's version.
 */
public class PrefsUtil {

    public static final String PREFS_NAME = "sea_prefs";
    public static final String KEY_CONFIG_VERSION = "configVersion";

    private PrefsUtil() {
    }

    /**
     * Returns the stored string, or "" when there is none.
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Returns the stored config version, or 0 when there is none.
     */
    public static long getConfigVersion() {
        Context context = AppContext.getInstance().context;
        // getLong throws ClassCastException if the key was stored with another type; the tests
        // write it with putLong, for example 1 and then 2 to move between config versions.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_CONFIG_VERSION, 0L);
    }

    /**
     * Returns the running app's versionName, or null when the package cannot be read.
     */
    public static String getAppVersion() {
        Context context = AppContext.getInstance().context;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged and turned into null, so callers get null rather than an
            // exception and must handle it.
            Logger.error(e);
            return null;
        }
    }
}
