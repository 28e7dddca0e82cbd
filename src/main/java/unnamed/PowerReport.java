/*
 * Extends the power measurement with the optional fields of bits 6 to 11. These are read after the
 * base fields because the superclass constructor consumes the reader first.
 */
package unnamed;

/**
 * A cycling power measurement that also carries, by flag, the extreme force magnitudes in N
 * (bit 6), the extreme torque magnitudes in 1/32 Nm (bit 7), the extreme angles, two 12-bit
 * values in degrees (bit 8), the top and bottom dead spot angles (bits 9 and 10) and the
 * accumulated energy in kJ (bit 11).
 */
public final class PowerReport extends PowerPacket {
    private int forceMax, forceMin, torqueMax, torqueMin, angleMax, angleMin, top, bottom, energy;

    /** A reading put together from another radio's data pages. */
    public PowerReport(long timeMillis, int power) {
        // No setter sets bits 6 to 11, so on this path every has check in this class stays false
        // and the report fields stay 0.
        super(timeMillis, power);
    }

    PowerReport(int flags, ByteReader reader) {
        super(flags, reader);
        forceMax = has(6) ? reader.readInt16() : 0;
        forceMin = has(6) ? reader.readInt16() : 0;
        torqueMax = has(7) ? reader.readInt16() : 0;
        torqueMin = has(7) ? reader.readInt16() : 0;
        // Three bytes hold both 12-bit angles: 0x05A0B4 gives a maximum of 0x0B4 = 180 and a
        // minimum of 0x05A = 90. Without bit 8 both angles are 0.
        final int angles = has(8) ? reader.readUint24() : 0;
        angleMax = angles & 0xFFF;
        // Shifting a 24-bit value right by 12 leaves at most 12 bits, so no mask is needed.
        angleMin = angles >> 12;
        top = has(9) ? reader.readUint16() : 0;
        bottom = has(10) ? reader.readUint16() : 0;
        energy = has(11) ? reader.readUint16() : 0;
    }

    public boolean hasForces() { return has(6); }

    public int forceMaxNewtons() { return forceMax; }

    public int forceMinNewtons() { return forceMin; }

    public boolean hasTorques() { return has(7); }

    /**
     * The raw unit is 1/32 Nm, so 640 gives 20.0.
     */
    public double torqueMaxNm() { return torqueMax / 32.0; }

    public double torqueMinNm() { return torqueMin / 32.0; }

    public boolean hasAngles() { return has(8); }

    public int angleMaxDegrees() { return angleMax; }

    public int angleMinDegrees() { return angleMin; }

    public boolean hasTopDeadSpot() { return has(9); }

    public int topDeadSpotDegrees() { return top; }

    public boolean hasBottomDeadSpot() { return has(10); }

    public int bottomDeadSpotDegrees() { return bottom; }

    public boolean hasEnergy() { return has(11); }

    public int energyRaw() { return energy; }
}
