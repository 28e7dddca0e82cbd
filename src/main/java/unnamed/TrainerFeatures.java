/*
 * Three empty nested interfaces with no methods, usable only as type tags.
 */
package unnamed;

/**
 * Marks the trainer readings that a reply packet carries.
 */
public interface TrainerFeatures {
	interface Accelerometer {
	}

	interface Calibration {
	}

	interface DeviceInfo {
	}
}
