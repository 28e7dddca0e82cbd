/*
 * Decodes preferred connection parameters from four unsigned 16-bit values, converting the two
 * interval values to milliseconds at 1.25 ms per unit. decode is the only way to build one. If
 * reading fails, it logs the exception and returns null.
 */
package unnamed;

/**
 * Peripheral preferred connection parameter
 *
 */
public final class PeriphPrefConnParamPacket extends Packet {

    private static final Logger log = new Logger("PeriphPrefConnParamPacket");

	private final float minConnIntervalMs;
	private final float maxConnIntervalMs;
	private final int slaveLatency;
	private final int timeoutMultiplier;

    /**
     * Constructor
     */
    private PeriphPrefConnParamPacket(float minConnIntervalMs, float maxConnIntervalMs, int slaveLat, int timeoutMutli) {
		super(PacketType.PeriphPrefConnParamPacket);

		this.minConnIntervalMs = minConnIntervalMs;
		this.maxConnIntervalMs = maxConnIntervalMs;
        this.slaveLatency = slaveLat;
        this.timeoutMultiplier = timeoutMutli;
    }

    public static PeriphPrefConnParamPacket decode(ByteReader in) {
    	PeriphPrefConnParamPacket ret = null;
    	try {
        	// For example, a raw value of 6 gives 7.5 ms and 80 gives 100 ms.
        	float minConnIntervalMs = in.readUint16() * 1.25f;
        	float maxConnIntervalMs = in.readUint16() * 1.25f;
        	int slaveLat = in.readUint16();
        	// Kept as the raw value with no unit conversion.
        	int timeoutMutli = in.readUint16();
        	ret = new PeriphPrefConnParamPacket(minConnIntervalMs, maxConnIntervalMs, slaveLat, timeoutMutli);
    	} catch(Exception e) {
    		log.error("decode Exception", e);
    		e.printStackTrace();
    	}
    	return ret;
    }

    @Override
	public final String toString() {
        return "PeriphPrefConnParamPacket [minConnIntervalMs=" + minConnIntervalMs
        		+ ", maxConnIntervalMs=" + maxConnIntervalMs
        		+ ", slaveLat=" + slaveLatency
        		+ ", timeoutMutliplier=" + timeoutMultiplier + "]";
    }

}
