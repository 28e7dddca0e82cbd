/*
 * Immutable snapshot of a crank-revolution reading. It holds the event timestamp from
 * BaseEventData, the device's own clock and revolution counter, a speed, an accumulated revolution
 * total and a period. getRevs and getRevsTotal both return that same total. deviceRevs and period
 * are read only by toString.
 */
package unnamed;

final class CrankRevsData extends BaseEventData implements CrankRevsCapability.Data {
    final AngularSpeed speed;
    final long deviceTimeMs;
    final int deviceRevs;
    final long revs;
    final Duration period;

    /**
     * lastSpd is stored as speed and totalRevs as revs. toString reads period.millis and
     * timestamp.millis, so it needs both to be non-null.
     */
    public CrankRevsData(Timestamp2 timestamp, long deviceTimeMs, int deviceRevs, AngularSpeed lastSpd, long totalRevs, Duration period) {
        super(timestamp);
        this.deviceTimeMs = deviceTimeMs;
        this.deviceRevs = deviceRevs;
        this.speed = lastSpd;
        this.revs = totalRevs;
        this.period = period;
    }

    @Override
    public final long getRevs() {
        return this.revs;
    }

    @Override
    public final long getRevsTotal() {
        return this.revs;
    }

    @Override
    public final AngularSpeed getSpeed() {
        return this.speed;
    }

    @Override
    public final long getDeviceTimeMs() {
        return this.deviceTimeMs;
    }

    @Override
    public final String toString() {
        return "CrankRevsData [revs=" + this.revs + " period=" + this.period.millis + " devTimeMs=" + this.deviceTimeMs + " devRevs=" + this.deviceRevs + " spd=" + this.speed + " " + this.timestamp.millis + "]";
    }
}
