package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia device API's device control: no such device is here, so there are no
 * lights to set. It has only the member GameView calls.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
