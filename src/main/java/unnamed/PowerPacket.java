/*
 * Decodes one cycling power measurement and also serves as the crank and wheel revolution source
 * for speed and cadence code. decode reads the flags and picks PowerReport when any of bits 6 to
 * 11 is set. The constructor then reads each optional field in wire order, each gated by has(bit).
 * The second constructor starts with no flags, and each setter ORs in its bits as it fills fields,
 * so has() answers the same way on both paths.
 */
package unnamed;

/**
 * Cycling power measurement (characteristic 0x2A63): 16 flag bits, the instantaneous power, then
 * by flag the pedal power balance (bit 0; bit 1 when it refers to the left pedal), the
 * accumulated torque in 1/32 Nm (bit 2; bit 3 when measured at the crank), the wheel revolutions
 * and their event time in 1/2048 s (bit 4), the crank revolutions and their event time in 1/1024 s
 * (bit 5). The extreme magnitudes, dead spot angles and energy that follow (bits 6 to 11) are
 * read by {@link PowerReport}. The revolutions reach CrankWheelRevsHelper as crank data
 * (PowerData2) and wheel data (CrankData), as the speed and cadence measurement does.
 */
public class PowerPacket extends Packet implements PowerData2, CrankData {
    static final int WHEEL_TIME_BASE = 2048, CRANK_TIME_BASE = 1024;

    int flags;
    private final int power;
    private float balancePercent;
    private int torque;
    private long wheelRevs;
    private int wheelTime;
    private int crankRevs;
    private int crankTime;
    private boolean hasEffectiveness, hasSmoothness, combinedSmoothness;
    /**
     * -1 marks effectiveness and smoothness values that were never set; only the setters change
     * them.
     */
    private float leftEffectiveness = -1, rightEffectiveness = -1, smoothness = -1, leftSmoothness = -1, rightSmoothness = -1;

    PowerPacket(int flags, ByteReader reader) {
        super(PacketType.CPMM_Packet);
        this.flags = flags;
        // Power is a signed 16-bit value; the reads below must stay in this order because each one
        // consumes bytes from the reader.
        power = reader.readInt16();
        // The raw byte counts half percent, so 101 gives 50.5.
        balancePercent = has(0) ? reader.readUint8() / 2.0f : 0;
        torque = has(2) ? reader.readUint16() : 0;
        // Both wheel reads depend on bit 4: first a 32-bit revolution count, then a 16-bit event
        // time.
        wheelRevs = has(4) ? reader.readUint32() : 0;
        wheelTime = has(4) ? reader.readUint16() : 0;
        crankRevs = has(5) ? reader.readUint16() : 0;
        crankTime = has(5) ? reader.readUint16() : 0;
    }

    /** A reading put together from another radio's data pages; the setters add its parts. */
    PowerPacket(long timeMillis, int power) {
        super(PacketType.CPMM_Packet, timeMillis);
        // Flags stay 0 and the other fields keep their defaults until a setter adds them.
        this.power = power;
    }

    public final void setPedalPowerBalance(boolean rightPedal, float percent) {
        // Bit 0 is always set; bit 1 is set only when the percentage is not for the right pedal,
        // matching the left-pedal reference flag.
        flags |= 1 | (rightPedal ? 0 : 2);
        balancePercent = percent;
    }

    public final void setCombinedPedalSmoothness(float value) {
        hasSmoothness = true;
        combinedSmoothness = true;
        smoothness = value;
    }

    public final void setPedalSmoothness(float left, float right) {
        hasSmoothness = true;
        leftSmoothness = left;
        rightSmoothness = right;
    }

    public final void setTorqueEffectiveness(float left, float right) {
        hasEffectiveness = true;
        leftEffectiveness = left;
        rightEffectiveness = right;
    }

    /** The accumulated torque in 1/32 Nm. */
    public final void setAccumulatedTorque(int rawTorque, PowerData.Source source) {
        // Bit 2 marks the torque as present and bit 3 marks the crank as its source; any other
        // source leaves bit 3 clear, so torqueSource reports WHEEL.
        flags |= 4 | (source == PowerData.Source.CRANK ? 8 : 0);
        torque = rawTorque & 0xFFFF;
    }

    /** Wheel revolutions and their event time in 1/2048 s. */
    public final void setWheelData(long revs, int eventTime) {
        flags |= 0x10;
        // The masks keep the values in the measurement's unsigned widths: 32 bits for wheel
        // revolutions and 16 bits for event times.
        wheelRevs = revs & 0xFFFFFFFFL;
        wheelTime = eventTime & 0xFFFF;
    }

    /** Crank revolutions and their event time in 1/1024 s. */
    public final void setCrankData(int revs, int eventTime) {
        flags |= 0x20;
        // Crank revolutions are 16-bit, so 70000 is stored as 4464.
        crankRevs = revs & 0xFFFF;
        crankTime = eventTime & 0xFFFF;
    }

    /** A report when the measurement carries any of the fields that only a report holds. */
    public static PowerPacket decode(ByteReader reader) {
        final int flags = reader.readUint16();
        // 0x0FC0 covers bits 6 to 11; flags 0x0041 give a PowerReport and 0x0030 give a plain
        // PowerPacket.
        return (flags & 0x0FC0) != 0 ? new PowerReport(flags, reader) : new PowerPacket(flags, reader);
    }

    final boolean has(int bit) {
        return (flags & (1 << bit)) != 0;
    }

    public final int power() { return power; }

    public final boolean hasPedalBalance() { return has(0); }

    /** The balance in percent; the measurement counts it in half percent. */
    public final float balancePercent() { return balancePercent; }

    /**
     * Contribution needs both the balance and its pedal reference, so bits 0 and 1 must both be
     * set.
     */
    public final boolean hasPedalContribution() { return has(0) && has(1); }

    public final boolean hasTorque() { return has(2); }

    public final int rawTorque() { return torque; }

    public final PowerData.Source torqueSource() { return has(3) ? PowerData.Source.CRANK : PowerData.Source.WHEEL; }

    public final boolean hasWheelRevs() { return has(4); }

    public final int wheelEventTime() { return wheelTime; }

    public final int wheelRolloverRange() { return WHEEL_TIME_BASE; }

    /** The event time wraps after 32 s. */
    public final int wheelMaxGapMs() { return 0x10000 * 1000 / WHEEL_TIME_BASE; }

    public final boolean hasCrankRevs() { return has(5); }

    public final int crankEventTime() { return crankTime; }

    public final int crankRolloverRange() { return CRANK_TIME_BASE; }

    /** The event time wraps after 64 s. */
    public final int crankMaxGapMs() { return 0x10000 * 1000 / CRANK_TIME_BASE; }

    /** Torque effectiveness and pedal smoothness come only from the other radio's pages. */
    public final boolean hasTorqueEffectiveness() { return hasEffectiveness; }

    public final float leftEffectiveness() { return leftEffectiveness; }

    public final float rightEffectiveness() { return rightEffectiveness; }

    public final boolean hasPedalSmoothness() { return hasSmoothness; }

    /** True when the smoothness is one value for both pedals. */
    public final boolean hasLeft() { return combinedSmoothness; }

    public final float smoothness() { return smoothness; }

    public final float leftSmoothness() { return leftSmoothness; }

    public final float rightSmoothness() { return rightSmoothness; }

    /** Crank data present. */
    @Override
    public final boolean isValid() { return has(5); }

    /** Cumulative crank revolutions. */
    @Override
    public final int getCrankRevolutions() { return crankRevs; }

    /** Last crank event time. */
    @Override
    public final int getLastCrankEventTime() { return crankTime; }

    /** Ticks per second of the crank event time. */
    @Override
    public final int getPower() { return CRANK_TIME_BASE; }

    @Override
    public final int getTimestamp() { return (int) timestampMillis; }

    /** Wheel data present. */
    @Override
    public final boolean hasWheelData() { return has(4); }

    /** Cumulative wheel revolutions. */
    @Override
    public final long getWheelRevolutions() { return wheelRevs; }

    /** Last wheel event time. */
    @Override
    public final int getLastWheelEventTime() { return wheelTime; }

    /** Ticks per second of the wheel event time. */
    @Override
    public final int getWheelTimeBase() { return WHEEL_TIME_BASE; }

    @Override
    public String toString() {
        return "CPMM_Packet [power=" + power + " flags=" + flags + " wheelRevs=" + wheelRevs + " crankRevs=" + crankRevs + "]";
    }
}
