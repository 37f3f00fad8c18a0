/*
 * Sends each risk event as an ACTION_RISK_EVENT broadcast that carries the event's JSON text under
 * EXTRA_EVENT. report reads AppContext.context, so that must be set first or the call fails with
 * NullPointerException.
 */
package com.galnolio.sea;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Hands risk events to the app as a broadcast inside the app's own package.
 */
public class EventReporter {

    public static final String ACTION_RISK_EVENT = "com.galnolio.sea.action.RISK_EVENT";
    public static final String EXTRA_EVENT = "com.galnolio.sea.extra.EVENT";

    private static final EventReporter INSTANCE = new EventReporter();

    private EventReporter() {
    }

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void report(JSONObject event) {
        Context context = AppContext.getInstance().context;
        Intent intent = new Intent(ACTION_RISK_EVENT);
        // Restricting the intent to the app's own package keeps delivery to receivers inside the
        // app, and RuleEngineTest checks every broadcast for this package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_EVENT, event.toString());
        context.sendBroadcast(intent);
    }
}
