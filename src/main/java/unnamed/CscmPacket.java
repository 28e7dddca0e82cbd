/*
 * Parses or rebuilds one speed and cadence measurement and serves it through two read-only
 * interfaces, so one object can feed both the crank side and the wheel side of its consumer. The
 * presence flags decide which fields hold real values, and absent fields stay 0, so callers should
 * check isValid and hasWheelData before trusting a count. Both constructors fill the same six
 * final fields, and nothing changes after construction.
 */
package unnamed;

/**
 * Cycling speed and cadence measurement (characteristic 0x2A5B): a flags byte, then, by flag bit
 * 0, the cumulative wheel revolutions (32 bits) and the last wheel event time, and, by flag bit 1,
 * the cumulative crank revolutions (16 bits) and the last crank event time. Event times count
 * 1/1024 s. It is read by CrankWheelRevsHelper as crank data (PowerData2) and wheel data
 * (CrankData), under the names that helper reads them by.
 */
public final class CscmPacket extends Packet implements PowerData2, CrankData {
    /** Event time ticks per second. */
    static final int TIME_BASE = 1024;

    private final boolean wheelPresent;
    /**
     * A long, because the count is an unsigned 32-bit value that an int would show as negative
     * above 2147483647.
     */
    private final long wheelRevs;
    private final int wheelTime;
    private final boolean crankPresent;
    private final int crankRevs;
    private final int crankTime;

    public CscmPacket(ByteReader reader) {
        super(PacketType.CSCM_Packet);
        // Reads must follow the wire order, wheel pair before crank pair. With flags 0x02 only the
        // two 16-bit crank fields follow, 4 bytes after the flags; with 0x03 the wheel's 6 bytes
        // come first.
        int flags = reader.readUint8();
        wheelPresent = (flags & 0x01) != 0;
        wheelRevs = wheelPresent ? reader.readUint32() : 0;
        wheelTime = wheelPresent ? reader.readUint16() : 0;
        crankPresent = (flags & 0x02) != 0;
        crankRevs = crankPresent ? reader.readUint16() : 0;
        crankTime = crankPresent ? reader.readUint16() : 0;
    }

    /**
     * The same measurement from values read elsewhere (ANT+ speed and cadence sensors); a null
     * count leaves that part out. Counts and times wrap to the widths the BLE measurement has.
     */
    public CscmPacket(long timestampMillis, Integer crankRevs, Integer crankTime, Long wheelRevs,
                      Integer wheelTime) {
        // Passes its own timestamp, whereas the parsing constructor leaves the timestamp to
        // Packet.
        super(PacketType.CSCM_Packet, timestampMillis);
        crankPresent = crankRevs != null;
        // Example: 70000 crank revolutions become 70000 & 0xFFFF = 4464, the value a 16-bit
        // counter shows after one rollover. A non-null count needs a non-null time too, because
        // the time is unboxed here.
        this.crankRevs = crankPresent ? crankRevs & 0xFFFF : 0;
        this.crankTime = crankPresent ? crankTime & 0xFFFF : 0;
        wheelPresent = wheelRevs != null;
        // The long mask keeps the low 32 bits without sign extension.
        this.wheelRevs = wheelPresent ? wheelRevs & 0xFFFFFFFFL : 0;
        this.wheelTime = wheelPresent ? wheelTime & 0xFFFF : 0;
    }

    /** Crank data present. */
    @Override
    public boolean isValid() {
        return crankPresent;
    }

    /** Cumulative crank revolutions. */
    @Override
    public int getCrankRevolutions() {
        return crankRevs;
    }

    /** Last crank event time. */
    @Override
    public int getLastCrankEventTime() {
        return crankTime;
    }

    /** Ticks per second of the crank event time. */
    @Override
    public int getPower() {
        return TIME_BASE;
    }

    @Override
    public int getTimestamp() {
        // The cast keeps only the low 32 bits of the inherited millisecond timestamp.
        return (int) timestampMillis;
    }

    /** Wheel data present. */
    @Override
    public boolean hasWheelData() {
        return wheelPresent;
    }

    /** Cumulative wheel revolutions. */
    @Override
    public long getWheelRevolutions() {
        return wheelRevs;
    }

    /** Last wheel event time. */
    @Override
    public int getLastWheelEventTime() {
        return wheelTime;
    }

    /** Ticks per second of the wheel event time. */
    @Override
    public int getWheelTimeBase() {
        return TIME_BASE;
    }

    @Override
    public String toString() {
        return "CSCM_Packet [wheelRevs=" + wheelRevs + " wheelTime=" + wheelTime + " crankRevs=" + crankRevs
            + " crankTime=" + crankTime + "]";
    }
}
