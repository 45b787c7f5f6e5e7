package com.calralix.airquality.intake;

public class CalculationResults {
    public String date;
	/**
	 * The task sets outdoor in hours; it is saved and reported in hours.
	 */
	public float outdoor = 0f, mask = 0f, purifier = 0f;
	public int S = 0, P_local = 0, P_china = 0;
	public double U = 0;
}
