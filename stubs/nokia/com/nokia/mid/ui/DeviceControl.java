/*
 * Stand-in for the Nokia UI API of a phone, to compile against only. It is kept off the
 * emulator's class path, so the code runs its own fallbacks, as on a phone without this API.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * The emulator has no lights to set.
     */
    public static void setLights(int num, int level) {
    }
}
