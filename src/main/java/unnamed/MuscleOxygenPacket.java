/*
 * Holds a muscle oxygen reading, made of total hemoglobin concentration and saturated hemoglobin
 * percent, each paired with a reading-quality state, and compares readings by value.
 */
package unnamed;

public final class MuscleOxygenPacket extends Packet {
	public final ReadingQuality totalHemoglobinConcentrationState;
	public final double totalHemoglobinConcentration;
	public final ReadingQuality saturatedHemoglobinPercentState;
	public final double saturatedHemoglobinPercent;

	public MuscleOxygenPacket(ReadingQuality totalHemoglobinConcentrationReadingState, Double totalHemoglobinConcentration, ReadingQuality saturatedHemoglobinPercentReadingState, Double saturatedHemoglobinPercent) {
		super(PacketType.MuscleOxygenPacket);

		this.totalHemoglobinConcentrationState = totalHemoglobinConcentrationReadingState;
		this.totalHemoglobinConcentration = totalHemoglobinConcentration;

		this.saturatedHemoglobinPercentState = saturatedHemoglobinPercentReadingState;
		this.saturatedHemoglobinPercent = saturatedHemoglobinPercent;
	}

	@Override public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Superclass equality is checked first, so two packets with equal readings can still
		// differ on state held by Packet.
		if (!super.equals(o)) return false;

		MuscleOxygenPacket that = (MuscleOxygenPacket) o;

		// Double.compare rather than == makes NaN equal to NaN and 0.0 unequal to -0.0, which
		// matches the bit-based hash below.
		if (Double.compare(that.totalHemoglobinConcentration, totalHemoglobinConcentration) != 0) return false;
		if (Double.compare(that.saturatedHemoglobinPercent, saturatedHemoglobinPercent) != 0) return false;
		if (totalHemoglobinConcentrationState != that.totalHemoglobinConcentrationState) return false;
		return saturatedHemoglobinPercentState == that.saturatedHemoglobinPercentState;

	}

	/**
	 * Combines the superclass hash with each field using the multiplier 31. Each double is hashed
	 * as its 64-bit pattern folded to 32 bits by XOR of the high and low halves, the same way
	 * Double.hashCode does. Because this uses the same four fields as equals, equal packets hash
	 * equally.
	 */
	@Override public final int hashCode() {
		int result = super.hashCode();
		result = 31 * result + totalHemoglobinConcentrationState.hashCode();
		long temp;
		temp = Double.doubleToLongBits(totalHemoglobinConcentration);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + saturatedHemoglobinPercentState.hashCode();
		temp = Double.doubleToLongBits(saturatedHemoglobinPercent);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override public final String toString() {
		return "MuscleOxygenPacket{" +
				"mTotalHemoglobinConcentrationReadingState=" + totalHemoglobinConcentrationState +
				", mTotalHemoglobinConcentration=" + totalHemoglobinConcentration +
				", mSaturatedHemoglobinPercentReadingState=" + saturatedHemoglobinPercentState +
				", mSaturatedHemoglobinPercent=" + saturatedHemoglobinPercent +
				'}';
	}
}
