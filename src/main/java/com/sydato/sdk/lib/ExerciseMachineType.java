/*
 * Lists exercise machine kinds, each carrying a fixed integer code from 0 to 5.
 */
package com.sydato.sdk.lib;

public enum ExerciseMachineType {
	BG_MACHINE_TYPE_UNDEFINED (0),
	BG_BIKE(1),
	BG_ELLIPTICAL (2),
	BG_TREADMILL (3),
	BG_STANDALONE (4),
	BG_ERG(5);
	
	private final int value;
	ExerciseMachineType(int value) {
		this.value = value;
	}
	
	/**
	 * Returns the explicitly assigned code, not ordinal().
	 */
	public final int getInt() {
		return this.value;
    }
}
