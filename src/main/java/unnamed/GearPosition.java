/*
 * Immutable record of one side's gear, printed as side then position over count, e.g. REAR 3/11.
 */
package unnamed;

/**
 * The gear selected on one side of a drivetrain: position out of count gears.
 */
public final class GearPosition {
	public final GearSide side;
	public final int position;
	public final int count;

	public GearPosition(GearSide side, int position, int count) {
		this.side = side;
		this.position = position;
		this.count = count;
	}

	@Override public final String toString() {
		return side + " " + position + "/" + count;
	}
}
