package com.calralix.airquality.config;

/**
 * Build-time settings of the app.
 */
public class ConfigFile {
	// Choices stored when the server does not ask for the personalisation screen on a first
	// launch: the four yes/no answers set, the gender slot left at 0.
	public static final int[] DEFAULT_PERSONALISATION = {1, 1, 1, 1, 0};
}
