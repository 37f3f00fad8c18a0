/*
 * Shares the device IP through one static, unsynchronized field that tests set and reset directly.
 */
package com.galnolio.sea;

/**
 * State the app learns while running. The IP blacklist reads ipAddress once it is set.
 */
public class RuntimeState {

    /**
     * The device's current IP address, or null while it is not known.
     */
    public static String ipAddress = null;

    private RuntimeState() {
    }
}
