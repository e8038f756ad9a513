package com.nokia.mid.ui;

/** Stand-in for the phone's Nokia UI API (not served by any registry):
 *  the backlight is a device, so this only keeps the level it was last given.
 */
public class DeviceControl {
	public static int lightLevel = -1;

	public static void setLights(int light, int level) {
		lightLevel = level;
	}
}
