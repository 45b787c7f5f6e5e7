/*
 * A timestamped location fix whose natural order puts newer fixes first, so sorting places the
 * latest at index 0.
 */
package com.calralix.airquality.intake;

public class Tracking implements Comparable<Tracking>{

	public long timestamp;
	public double lat;
	public double lng;

	// newest first
	@Override
	public int compareTo(Tracking another) {
		
		if(this.timestamp > another.timestamp) {
			return -1;
		}
		else if(this.timestamp < another.timestamp) {
			return 1;
		}
		
		return 0;
	}
	
}
