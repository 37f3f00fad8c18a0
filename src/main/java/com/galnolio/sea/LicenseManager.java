/*
 * Holds one licence flag that starts false and has no setter, so isLicenseValid answers false
 * unless the private field is written, as RuleEngineTest does by reflection.
 */
package com.galnolio.sea;

/**
 * Stand-in for the licence check: no licence server can be had, so this always refuses. No main
 * code sets licenseValid, and no key, setting or date makes it valid.
 */
public class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private boolean licenseValid = false;

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }
}
