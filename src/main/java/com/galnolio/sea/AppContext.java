/*
 * Shares one Context and app id through public fields, which start null; EventReporter, PrefsUtil
 * and WifiUtil read context, so it must be set before they are called.
 */
package com.galnolio.sea;

import android.content.Context;

/**
 * The app's context and SDK app id, which the app sets at start.
 */
public class AppContext {

    private static final AppContext INSTANCE = new AppContext();

    public Context context = null;
    public String appId = null;

    private AppContext() {
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }
}
