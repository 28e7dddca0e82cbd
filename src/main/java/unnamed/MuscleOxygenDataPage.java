/*
 * Parses an incoming muscle oxygen data page. A ByteReader walks the payload in order: page
 * number, event count, a notification bitfield, a capability byte, then four bytes packing total
 * hemoglobin plus previous and current saturation. Each measurement is stored scaled, beside a
 * ReadingState. The scaled number is set even when the state is not VALID, so callers must check
 * the state first.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Muscle Oxygen Data Page wrapper
 */
public final class MuscleOxygenDataPage extends MuscleOxygenPage {
    
    /**
     * Values are bit positions in the notifications byte, not bit masks.
     */
    public enum Notification {
        UTC_TIME_SET(0x00),
        UTC_TIME_REQUIRED(0x01),
        UNKNOWN(0xFFFF);

        private static final Notification[] values = values();

        private final int value;

        Notification(int value) {
            this.value = value;
        }

        public static Notification fromValue(int value) {
            for (Notification val : values) {
                if (val.value == value) {
                    return val;
                }
            }
            return Notification.UNKNOWN;
        }
    }
    
    /**
     * ANTFS is bit 0; the interval values cover the whole field under mask 0x0E, so 0x0A, 0x0C and
     * 0x0E map to UNKNOWN.
     */
    public enum Capability {
        ANTFS(0x01),
        MEASUREMENT_INTERVAL_4HZ(0x02),
        MEASUREMENT_INTERVAL_2HZ(0x04),
        MEASUREMENT_INTERVAL_1HZ(0x06),
        MEASUREMENT_INTERVAL_HALF_HZ(0x08),
        UNKNOWN(0xFFFF);

        private static final Capability[] values = values();

        private final int value;

        Capability(int value) {
            this.value = value;
        }

        public static Capability fromValue(int value) {
            for (Capability val : values) {
                if (val.value == value) {
                    return val;
                }
            }
            return Capability.UNKNOWN;
        }
    }

    /**
     * Taken from reserved raw codes: the top code minus one means too much ambient light, and the
     * top code or any value outside the valid range means invalid.
     */
    public enum ReadingState {
        VALID,
        AMBIENT_LIGHT_TOO_HIGH,
        INVALID
    }

    private final int eventCount;

    public final double totalHemoglobinConcentration;

    private final double previousSaturatedHemoglobinPercent;

    public final double currentSaturatedHemoglobinPercent;

    public final  Set<Notification> notifications;
    private final Set<Capability> capabilities;


    public final ReadingState totalHemoglobinConcentrationState;
    private final ReadingState previousSaturatedHemoglobinPercentState;
    public final ReadingState currentSaturatedHemoglobinPercentState;

    public MuscleOxygenDataPage(byte[] bytes) {
        super(bytes);

        ByteReader reader = new ByteReader(bytes);

        /* byte 0 is page number, it is skipped */
        reader.readUint8();

        eventCount = reader.readUint8();
        
        int notificationsByte = reader.readUint8();
        Set<Notification> notifications = new HashSet<Notification>();

        // Each set bit i adds Notification.fromValue(i): bit 0 is UTC_TIME_SET and bit 1 is
        // UTC_TIME_REQUIRED, while other set bits add UNKNOWN only once, because the set drops
        // duplicates.
        for (int i = 0 ; i <= 8 ; i++) {
            if ((notificationsByte & (1 << i)) > 0) {
                notifications.add(Notification.fromValue(i));
            }
        }
        
        this.notifications = notifications;
        
        int capabilitiesByte = reader.readUint8();
        Set<Capability> capabilities = new HashSet<Capability>();

        int antfsBit = (capabilitiesByte & 0x01);
        if (antfsBit > 0) {
            capabilities.add(Capability.fromValue(antfsBit));
        }

        // Masking keeps the interval field in place, so capability byte 0x05 gives ANTFS plus
        // MEASUREMENT_INTERVAL_2HZ.
        int measurementIntervalBits = (capabilitiesByte & 0x0E);
        if (measurementIntervalBits > 0) {
            capabilities.add(Capability.fromValue(measurementIntervalBits));
        }

        this.capabilities = capabilities;
        
        // The three fields are packed back to back, and 12 + 10 + 10 bits fill the 32 bits read.
        byte[] rawValuesBytes = reader.readFourBytes();

        int rawTotalHemoglobinConcentration = (int) NumberUtils.readUnsignedInt(rawValuesBytes, 0, 12);
        int rawPreviousSaturatedHemoglobinPercent = (int) NumberUtils.readUnsignedInt(rawValuesBytes, 12, 10);
        int rawCurrentSaturatedHemoglobinPercent = (int) NumberUtils.readUnsignedInt(rawValuesBytes, 12 + 10, 10);

        // 4094 means ambient light is too high, and 4095 or a value inRange rejects for 0 to 4000
        // means invalid; units are 0.01, so raw 1500 gives 15.0.
        this.totalHemoglobinConcentrationState = (rawTotalHemoglobinConcentration == 4094) ? ReadingState.AMBIENT_LIGHT_TOO_HIGH : (rawTotalHemoglobinConcentration == 4095 || !MessageUtils.inRange(rawTotalHemoglobinConcentration, 0, 4000)) ? ReadingState.INVALID : ReadingState.VALID;
        this.totalHemoglobinConcentration = rawTotalHemoglobinConcentration * 0.01;

        this.previousSaturatedHemoglobinPercentState = toReadingState(rawPreviousSaturatedHemoglobinPercent);
        // Saturation uses 0.1 steps, so raw 655 gives 65.5.
        this.previousSaturatedHemoglobinPercent = rawPreviousSaturatedHemoglobinPercent * 0.1;

        this.currentSaturatedHemoglobinPercentState = toReadingState(rawCurrentSaturatedHemoglobinPercent);
        this.currentSaturatedHemoglobinPercent = rawCurrentSaturatedHemoglobinPercent * 0.1;

    }
    
    private static ReadingState toReadingState(int rawReadingValue) {
        // Uses the same scheme on 10-bit values: 1022 means too much ambient light, and 1023 or a
        // value outside 0 to 1000 means invalid.
        return rawReadingValue == 1022 ? ReadingState.AMBIENT_LIGHT_TOO_HIGH : (rawReadingValue == 1023 || !(MessageUtils.inRange(rawReadingValue, 0, 1000))) ? ReadingState.INVALID : ReadingState.VALID ;
    }

    @Override
    public String toString() {
        return "ANTPlusMuscleOxygenMuscleOxygenDataPage{" +
               "mEventCount=" + eventCount +
               ", mNotifications=" + notifications +
               ", mCapabilities=" + capabilities +
               ", mTotalHemoglobinConcentrationReadingState=" + totalHemoglobinConcentrationState +
               ", mTotalHemoglobinConcentration=" + totalHemoglobinConcentration +
               ", mPreviousSaturatedHemoglobinPercentReadingState=" + previousSaturatedHemoglobinPercentState +
               ", mPreviousSaturatedHemoglobinPercent=" + previousSaturatedHemoglobinPercent +
               ", mCurrentSaturatedHemoglobinPercentReadingState=" + currentSaturatedHemoglobinPercentState +
               ", mCurrentSaturatedHemoglobinPercent=" + currentSaturatedHemoglobinPercent +
               '}';
    }

    @Override
    public MuscleOxygenPageType getPageType() {
        return MuscleOxygenPageType.MUSCLE_OXYGEN_DATA;
    }
}
