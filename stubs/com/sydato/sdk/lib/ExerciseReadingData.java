// Stand-in for the BitGym SDK (com.sydato.sdk.lib): a motion reading.
package com.sydato.sdk.lib;

public class ExerciseReadingData {
	/**
	 * Motion cycles per second.
	 */
	public float cadence;
	/**
	 * Mean speed of the motion, in frame heights per second.
	 */
	public float effort;
}
