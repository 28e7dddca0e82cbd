/*
 * Value type naming one battery by the component that holds it and an index. equals and hashCode
 * use both fields, so equal ids can serve as keys in hash maps and sets.
 */
package unnamed;

/**
 * Identifies one battery of a device: the component that holds it and the identifier the device
 * reports for it.
 */
public final class BatteryId {

	public enum Component {
		SYSTEM,
		UNKNOWN,
		LEFT_PEDAL,
		RIGHT_PEDAL,
		FRONT_DERAILLEUR,
		REAR_DERAILLEUR,
		LEFT_SHIFTER,
		RIGHT_SHIFTER,
		EXTENSION_SHIFTER_ONE,
		LEFT_EXTENSION_SHIFTER_ONE,
		RIGHT_EXTENSION_SHIFTER_ONE,
		EXTENSION_SHIFTER_TWO,
		LEFT_EXTENSION_SHIFTER_TWO,
		RIGHT_EXTENSION_SHIFTER_TWO,
	}

	/** The battery of a device that has only one. */
	public static final BatteryId PRIMARY = new BatteryId(Component.SYSTEM, 0);

	/** Key of the firmware version string among a device's reported values. */
	public static final BatteryId FIRMWARE_VERSION = new BatteryId(Component.UNKNOWN, 0);

	/**
	 * Compared by identity in equals, since enum constants are unique.
	 */
	public final Component component;
	public final int identifier;

	public BatteryId(Component component, int identifier) {
		this.component = component;
		this.identifier = identifier;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof BatteryId)) {
			return false;
		}
		final BatteryId other = (BatteryId) obj;
		return component == other.component && identifier == other.identifier;
	}

	@Override
	public int hashCode() {
		// Combines the two fields so that ids differing only in identifier hash differently.
		return component.hashCode() * 31 + identifier;
	}

	@Override
	public String toString() {
		// For example LEFT_PEDAL#1.
		return component + "#" + identifier;
	}
}
