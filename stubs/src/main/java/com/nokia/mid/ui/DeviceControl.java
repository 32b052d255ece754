/*
 * Only records and prints the level; Nokia's setLights changes the backlight.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The backlight is a
 * device: this keeps the last level set and says it on standard output.
 */
public class DeviceControl {

    static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
