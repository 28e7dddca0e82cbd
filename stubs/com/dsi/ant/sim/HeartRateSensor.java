package com.dsi.ant.sim;

/**
 * Device stand-in: a simulated ANT+ heart-rate strap (device type 120). Its data page carries
 * the time of the last beat (1/1024 s), the beat count and the computed heart rate.
 */
public final class HeartRateSensor extends SimSensor {
    public volatile int heartRate;
    private final EventCounter beats = new EventCounter();

    public HeartRateSensor(int deviceNumber, int heartRate) {
        super(120, deviceNumber);
        this.heartRate = heartRate;
    }

    @Override
    protected void advance(double seconds) {
        beats.advance(seconds, heartRate / 60.0);
    }

    @Override
    protected byte[] dataPage(int messageCount) {
        int toggle = (messageCount / 4) % 2 == 0 ? 0 : 0x80;
        int time = beats.time1024();
        return new byte[]{(byte) toggle, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) time,
                (byte) (time >> 8), (byte) beats.count(), (byte) heartRate};
    }
}
