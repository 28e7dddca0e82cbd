/*
 * The two drivetrain sides a GearPosition names.
 */
package unnamed;

public enum GearSide {
	FRONT,
	REAR,
}
