/*
 * A mutable pair of package name and display name. The no-argument constructor leaves both null
 * until the setters run, and RuleEngineTest builds lists of these to check commonAppNames.
 */
package com.galnolio.sea;

/**
 * One installed app, as the app checks collect it: its package name and its display name.
 */
public class AppEntry {

    private String packageName;
    private String appName;

    public AppEntry() {
    }

    public AppEntry(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
