package com.dsi.ant.sim;

/**
 * Device stand-in: a simulated ANT+ stride-based speed and distance monitor (footpod, device
 * type 124). Page 1 carries time, distance (1/16 m), speed (1/256 m/s) and the stride count;
 * page 2 carries the cadence (1/16 strides/min) and speed.
 */
public final class FootpodSensor extends SimSensor {
    /** Speed in m/s. */
    public volatile double speed;
    /** Strides per minute. */
    public volatile double cadence;

    private double time;
    private double distance;
    private final EventCounter strides = new EventCounter();

    public FootpodSensor(int deviceNumber, double speed, double cadence) {
        super(124, deviceNumber);
        this.speed = speed;
        this.cadence = cadence;
    }

    @Override
    protected void advance(double seconds) {
        time += seconds;
        distance += speed * seconds;
        strides.advance(seconds, cadence / 60.0);
    }

    @Override
    protected byte[] dataPage(int messageCount) {
        int speed256 = (int) Math.round(speed * 256);
        if (messageCount % 2 == 0) {
            int cadence16 = (int) Math.round(cadence * 16);
            return new byte[]{2, (byte) 0xFF, (byte) 0xFF, (byte) (cadence16 >> 4),
                    (byte) (((cadence16 & 0x0F) << 4) | ((speed256 >> 8) & 0x0F)), (byte) speed256,
                    (byte) 0xFF, 0};
        }
        int time200 = (int) Math.round(time * 200);
        int distance16 = (int) Math.floor(distance * 16);
        return new byte[]{1, (byte) (time200 % 200), (byte) (time200 / 200),
                (byte) (distance16 >> 4), (byte) (((distance16 & 0x0F) << 4) | ((speed256 >> 8) & 0x0F)),
                (byte) speed256, (byte) strides.count(), 0};
    }
}
