// Stand-in for Nokia's device API com.nokia.mid.ui.DeviceControl: a phone without
// controllable backlight or vibra, so these calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
