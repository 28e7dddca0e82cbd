/*
 * Holds the selected front and rear gear positions and returns either one by side.
 */
package unnamed;

public final class GearSelectionPacket extends Packet {
	private final GearPosition front;
	private final GearPosition rear;

	public GearSelectionPacket(GearPosition front, GearPosition rear) {
		super(PacketType.GearSelectionPacket);
		this.front = front;
		this.rear = rear;
	}

	/**
	 * Any GearSide constant other than FRONT or REAR throws AssertionError with the constant's
	 * name, so a newly added side fails fast instead of returning null.
	 */
	public final GearPosition getGear(GearSide gearSide) {
		switch (gearSide) {
			case FRONT:
				return front;
			case REAR:
				return rear;
			default:
				throw new AssertionError(gearSide.name());
		}
	}

	@Override public final String toString() {
		return "GearSelectionPacket{front=" + front + ", rear=" + rear + "}";
	}
}
