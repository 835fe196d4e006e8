/*
 * Identifies each drivable LED; each sd_ entry is one colour channel of an RGB LED.
 */
package com.albenex.pss.discovery.leds;

public enum LedType {
	solo,
	power,
	system,
	comms,
	sd_power_green,
	sd_power_red,
	sd_power_blue,
	sd_network_green,
	sd_network_red,
	sd_network_blue,
	sd_videomanager_green,
	sd_videomanager_red,
	sd_videomanager_blue
	;
}
