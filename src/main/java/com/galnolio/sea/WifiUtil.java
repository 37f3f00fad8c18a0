/*
 * Fetches the current WifiInfo from the application context's WifiManager, returning null rather
 * than failing when the context or the service is absent.
 */
package com.galnolio.sea;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi connection that the Wi-Fi blacklist reads.
 */
public class WifiUtil {

    private WifiUtil() {
    }

    /**
     * Returns the current connection info, or null when there is no context or no WifiManager.
     */
    public static WifiInfo getWifiInfo() {
        Context context = AppContext.getInstance().context;
        if (context == null) return null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return null;
        // RuleEngineTest places a fake connection carrying a blacklisted BSSID on this same
        // manager to drive the Wi-Fi blacklist.
        return wifiManager.getConnectionInfo();
    }
}
