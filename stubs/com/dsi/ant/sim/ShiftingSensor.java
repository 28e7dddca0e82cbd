package com.dsi.ant.sim;

/**
 * Device stand-in: a simulated ANT+ shifting system (device type 34). Its shift system status
 * page 0x01 carries the current rear (bits 0-4) and front (bits 5-7) gear and the gear counts.
 */
public final class ShiftingSensor extends SimSensor {
    public volatile int frontGear;
    public volatile int rearGear;
    public final int frontGears;
    public final int rearGears;

    public ShiftingSensor(int deviceNumber, int frontGears, int rearGears) {
        super(34, deviceNumber);
        this.frontGears = frontGears;
        this.rearGears = rearGears;
    }

    @Override
    protected void advance(double seconds) {
    }

    @Override
    protected byte[] dataPage(int messageCount) {
        return new byte[]{1, (byte) messageCount, (byte) 0xFF, (byte) (rearGear | frontGear << 5),
                (byte) (rearGears | frontGears << 5), 0, 0, 0};
    }
}
