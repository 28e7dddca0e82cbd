package com.dsi.ant.sim;

/**
 * Device stand-in: a simulated ANT+ muscle oxygen sensor (device type 31). Its data page 0x01
 * carries the total hemoglobin concentration (0.01 g/dl) and the previous and current saturated
 * hemoglobin percent (0.1 %), and asks for the time until a display has set it. Command pages
 * 0x10 from the display set its time (command 0), start (1) and stop (2) its session and mark a
 * lap (3).
 */
public final class MuscleOxygenSensor extends SimSensor {
    public volatile double totalHemoglobin;
    public volatile double saturatedPercent;
    public volatile boolean timeSet;
    public volatile boolean sessionRunning;
    public volatile int laps;
    private double previousPercent;

    public MuscleOxygenSensor(int deviceNumber, double totalHemoglobin, double saturatedPercent) {
        super(31, deviceNumber);
        this.totalHemoglobin = totalHemoglobin;
        this.saturatedPercent = previousPercent = saturatedPercent;
    }

    @Override
    protected void advance(double seconds) {
    }

    @Override
    protected byte[] dataPage(int messageCount) {
        long values = (Math.round(totalHemoglobin * 100) & 0xFFF)
                | (Math.round(previousPercent * 10) & 0x3FF) << 12
                | (Math.round(saturatedPercent * 10) & 0x3FF) << 22;
        previousPercent = saturatedPercent;
        return new byte[]{1, (byte) messageCount, (byte) (timeSet ? 1 : 2), 0, (byte) values,
                (byte) (values >> 8), (byte) (values >> 16), (byte) (values >> 24)};
    }

    @Override
    public void onPageFromDisplay(byte[] page) {
        if (page[0] != 0x10) return;
        switch (page[1]) {
            case 0: timeSet = true; break;
            case 1: sessionRunning = true; break;
            case 2: sessionRunning = false; break;
            case 3: laps++; break;
            default: break;
        }
    }
}
