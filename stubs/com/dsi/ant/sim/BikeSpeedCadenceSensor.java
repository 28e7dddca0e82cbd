package com.dsi.ant.sim;

/**
 * Device stand-in: a simulated ANT+ bike speed sensor (type 123), cadence sensor (122) or
 * combined speed and cadence sensor (121). Pages carry the last event time (1/1024 s) and the
 * revolution count of the crank and/or the wheel; the combined sensor sends cadence in bytes 0-3
 * and speed in bytes 4-7 and no other pages.
 */
public final class BikeSpeedCadenceSensor extends SimSensor {
    public static final int COMBINED = 121;
    public static final int CADENCE = 122;
    public static final int SPEED = 123;

    /** Wheel speed in m/s. */
    public volatile double speed;
    /** Crank revolutions per minute. */
    public volatile double cadence;
    /** Wheel circumference in m. */
    public double wheelCircumference = 2.096;

    private final EventCounter crank = new EventCounter();
    private final EventCounter wheel = new EventCounter();

    public BikeSpeedCadenceSensor(int deviceType, int deviceNumber, double speed, double cadence) {
        super(deviceType, deviceNumber);
        this.speed = speed;
        this.cadence = cadence;
        commonPages = deviceType != COMBINED;
    }

    @Override
    protected void advance(double seconds) {
        crank.advance(seconds, cadence / 60.0);
        wheel.advance(seconds, speed / wheelCircumference);
    }

    @Override
    protected byte[] dataPage(int messageCount) {
        EventCounter events = deviceType == CADENCE ? crank : wheel;
        byte[] page = new byte[]{(byte) ((messageCount / 4) % 2 == 0 ? 0 : 0x80), (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) events.time1024(), (byte) (events.time1024() >> 8),
                (byte) events.count(), (byte) (events.count() >> 8)};
        if (deviceType == COMBINED) {
            page[0] = (byte) crank.time1024();
            page[1] = (byte) (crank.time1024() >> 8);
            page[2] = (byte) crank.count();
            page[3] = (byte) (crank.count() >> 8);
        }
        return page;
    }
}
