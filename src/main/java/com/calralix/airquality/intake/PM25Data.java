/*
 * Holds four public arrays of scale values, readings and timestamps, with no behaviour.
 */
package com.calralix.airquality.intake;

public class PM25Data {

	public double city_scale[];
	public double china_scale[];
	public double values[];
	public long timestamps[];
	
}
