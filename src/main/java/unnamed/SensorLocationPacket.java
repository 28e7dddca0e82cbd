/*
 * Decodes a sensor location from one unsigned byte. decode maps the byte through the enum's
 * SparseArray and builds the packet through the private constructor. It returns null, after
 * logging, when the code is unknown or reading throws. The enum fills its lookup table in a static
 * block that rejects duplicate codes.
 */
package unnamed;

import android.util.SparseArray;

/**
 * Sensor location data received from the sensor.
 */
public final class SensorLocationPacket extends Packet {

    private static final Logger log = new Logger("SensorLocationPacket");

    private final SensorLocation sensorLocation;

    /**
     * Constructor
     */
    private SensorLocationPacket(SensorLocation sensorLocation) {
		super(PacketType.SensorLocationPacket);

		this.sensorLocation = sensorLocation;
    }

    @Override
	public final String toString() {
        return "SensorLocationPacket [" + sensorLocation + "]";
    }

    public static SensorLocationPacket decode(ByteReader in) {
    	SensorLocationPacket ret = null;
        try {
            int sensorLocationCode = in.readUint8();
            SensorLocation sensorLocation = SensorLocation.fromCode(sensorLocationCode);
            // For example, code 15 has no constant, so no packet is built.
            if(sensorLocation == null) {
                log.error("decode invalid sensorLocationCode", sensorLocationCode);
            } else {
                ret = new SensorLocationPacket(sensorLocation);
            }
        } catch(Exception e) {
            log.error("decode Exception", e);
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Sensor position.
     *
     */
    public static enum SensorLocation {
        CHAINSTAY(11),
        CHEST(14),
        FRONT_HUB(9),
        FRONT_WHEEL(4),
        HIP(3),
        IN_SHOE(2),
        LEFT_CRANK(5),
        LEFT_PEDAL(7),
        OTHER(0),
        REAR_DROPOUT(10),
        REAR_HUB(13),
        REAR_WHEEL(12),
        RIGHT_CRANK(6),
        RIGHT_PEDAL(8),
        TOP_OF_SHOE(1),
    ;

        public static final SensorLocation[] VALUES = values();
        private static SparseArray<SensorLocation> BY_CODE = new SparseArray<SensorLocation>();
        private final int code;

        SensorLocation(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code outside 0 to 14, the range the constants fill without gaps.
         */
        public static SensorLocation fromCode(int code) {
            return BY_CODE.get(code);
        }

        static {
            for(SensorLocation type : values()) {
                // A repeated code throws AssertionError during class initialization. The enum then
                // fails to load instead of one constant silently hiding another.
                if(BY_CODE.indexOfKey(type.code) >= 0) {
                    throw new AssertionError("Non unique code " + type.code);
                }
                BY_CODE.put(type.code, type);
            }
        }
    }
}
