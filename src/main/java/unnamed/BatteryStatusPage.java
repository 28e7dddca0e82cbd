/*
 * Decodes a battery status page. Byte 2 packs battery count and identifier, bytes 3 to 5 hold an
 * operating-time tick count, byte 6 holds the fractional voltage, and byte 7 holds the coarse
 * voltage, the status and the tick length. Raw fields are stored, and the getters turn them into
 * volts and seconds; toString builds its summary from those getters.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class BatteryStatusPage extends AntDataPage {

    /**
     * Length of one operating-time tick, chosen by bit 7 of byte 7.
     */
    public enum TimeResolution {

        SIXTEEN_SECONDS(16),
        TWO_SECONDS(2);

        public final int seconds;

        TimeResolution(int seconds) {
            this.seconds = seconds;
        }

        public static TimeResolution fromBoolean(boolean b) {
            return b ? TWO_SECONDS : SIXTEEN_SECONDS;
        }

    }

    public final int batteryIdentifier;
    public final int batteryCount;
    public final TimeResolution timeResolution;
    public final BatteryStatus batteryStatus;

    private final boolean batteryIdPresent;

    private final int cumulativeOperatingTime;
    private final int coarseVoltage;
    private final int fractionalVoltage;

    public BatteryStatusPage(byte[] payload) {
        super(payload);

        int idBits = (int) MessageUtils.numberFromBytes(payload, 2, 1);
        // 0xFF in byte 2 means no battery identification, and both fields are then -1.
        batteryIdPresent = idBits != 0xFF;
        if (batteryIdPresent) {
            // The low nibble is the identifier and the high nibble the count, so 0x21 means
            // battery 1 of 2 and toString prints 2/1.
            batteryIdentifier = MessageUtils.numberFromBits(idBits, 0xF, 0);
            batteryCount = MessageUtils.numberFromBits(idBits, 0xF0, 4);
        } else {
            batteryCount = -1;
            batteryIdentifier = -1;
        }

        // Raw tick count whose unit depends on timeResolution; see getCumulativeOperatingSeconds.
        cumulativeOperatingTime = (int) MessageUtils.numberFromBytes(payload, 3, 3);

        fractionalVoltage = (int) MessageUtils.numberFromBytes(payload, 6, 1);
        int lsb = (int) MessageUtils.numberFromBytes(payload, 7, 1);
        coarseVoltage = MessageUtils.numberFromBits(lsb, 0xF, 0);
        // Bits 4 to 6 of byte 7 carry the status, and bit 7 carries the tick resolution.
        batteryStatus = BatteryStatus.getValueFromInt(MessageUtils.numberFromBits(lsb, 0x70, 4));
        timeResolution =
            TimeResolution.fromBoolean(MessageUtils
                .booleanFromNumber(MessageUtils.numberFromBits(lsb, 0x80, 7)));

    }

    private boolean isVoltageValid() {
        // A coarse value of 0xF marks the whole voltage as invalid.
        return (coarseVoltage != 0xF);
    }

    public final double getBatteryVoltage() {
        // The fraction is in 1/256 V: coarse 3 with fractional 128 gives 3.5 V, and an invalid
        // reading gives -1.0.
        return isVoltageValid() ? coarseVoltage + (fractionalVoltage / 256.0) : -1.0;
    }

    public final int getCumulativeOperatingSeconds() {
        // For example, 100 ticks give 1600 s at SIXTEEN_SECONDS and 200 s at TWO_SECONDS.
        return cumulativeOperatingTime * timeResolution.seconds;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ANT+ Battery Status Page: ");

        if (batteryIdPresent) {
            sb.append(" Battery ").append(batteryCount).append("/").append(batteryIdentifier)
                .append(" ");
        }

        if (isVoltageValid()) {
            sb.append(getBatteryVoltage()).append("V ");
        }

        if (batteryStatus != BatteryStatus.INVALID && batteryStatus != BatteryStatus.UNRECOGNIZED) {
            sb.append("(").append(batteryStatus).append(") ");
        }

        long totalSeconds = getCumulativeOperatingSeconds();

        String uptime;
        if (totalSeconds < 0) {
            uptime = "<Invalid>";
        } else {
            // Splits the seconds into days, hours, minutes and seconds by subtracting each unit in
            // turn, so 1600 s prints as 0 days, 0:26:40.
            long days = TimeUnit.SECONDS.toDays(totalSeconds);
            totalSeconds -= TimeUnit.DAYS.toSeconds(days);
            long hours = TimeUnit.SECONDS.toHours(totalSeconds);
            totalSeconds -= TimeUnit.HOURS.toSeconds(hours);
            long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds);
            totalSeconds -= TimeUnit.MINUTES.toSeconds(minutes);
            long seconds = totalSeconds;
            uptime = String.format(Locale.US, "%d days, %d:%2d:%2d", days, hours, minutes, seconds);
        }

        sb.append(uptime);

        return sb.toString();
    }
}
