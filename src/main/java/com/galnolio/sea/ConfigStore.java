/*
 * Keeps one JSONObject config in a process-wide singleton. setConfig stores the given reference as
 * is, with no check, and null is a legal value that the tests use to clear it before each run.
 */
package com.galnolio.sea;

import org.json.JSONObject;

/**
 * The config the app received (keys rule, blacklist, appblacklist, appwhiltelist, eventconfig,
 * appinstaller, eventresponse). While it is null, RuleEngine reads the preferences instead.
 */
public class ConfigStore {

    private static final ConfigStore INSTANCE = new ConfigStore();

    private JSONObject config = null;

    private ConfigStore() {
    }

    public static ConfigStore getInstance() {
        return INSTANCE;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }
}
