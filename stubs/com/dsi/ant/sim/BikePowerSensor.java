package com.dsi.ant.sim;

import com.dsi.ant.message.MessageUtils;

/**
 * Device stand-in: a simulated ANT+ bike power meter (device type 11), power-only. It sends the
 * standard power page 0x10 (event count, pedal balance, cadence, accumulated and instantaneous
 * power), answers a calibration request (page 0x01) and a crank parameters request or setting
 * (page 0x02).
 */
public final class BikePowerSensor extends SimSensor {
    public volatile int power;
    public volatile int cadence;
    /** Right pedal share in percent, or -1 when the meter cannot tell. */
    public volatile int rightPedalPercent = -1;
    /** Crank length in mm. */
    public double crankLength = 172.5;
    /** 1 default, 2 set manually, 3 set automatically. */
    public int crankLengthStatus = 1;
    public boolean autoCrankLength;
    public int calibrationOffset = 500;

    private int eventCount;
    private long accumulatedPower;
    private double sinceEvent;
    private byte[] reply;

    public BikePowerSensor(int deviceNumber, int power, int cadence) {
        super(11, deviceNumber);
        this.power = power;
        this.cadence = cadence;
    }

    @Override
    protected void advance(double seconds) {
        sinceEvent += seconds;
        // one power event a crank revolution, or a second when not pedalling
        double eventSeconds = cadence > 0 ? 60.0 / cadence : 1;
        while (sinceEvent >= eventSeconds) {
            sinceEvent -= eventSeconds;
            eventCount++;
            accumulatedPower += power;
        }
    }

    @Override
    protected synchronized byte[] dataPage(int messageCount) {
        if (reply != null) {
            byte[] page = reply;
            reply = null;
            return page;
        }
        int balance = rightPedalPercent < 0 ? 0xFF : 0x80 | rightPedalPercent;
        byte[] page = new byte[]{0x10, (byte) eventCount, (byte) balance, (byte) cadence, 0, 0, 0, 0};
        MessageUtils.placeInArray(accumulatedPower, page, 2, 4);
        MessageUtils.placeInArray(power, page, 2, 6);
        return page;
    }

    @Override
    public synchronized void onPageFromDisplay(byte[] page) {
        int number = page[0] & 0xFF;
        if (number == 0x01 && (page[1] & 0xFF) == 0xAA) {
            reply = new byte[]{0x01, (byte) 0xAC, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0};
            MessageUtils.placeInArray(calibrationOffset, reply, 2, 6);
        } else if (number == 0x02) {
            if ((page[4] & 0xFF) != 0xFF) {
                crankLength = 110 + (page[4] & 0xFF) * 0.5;
                crankLengthStatus = 2;
            }
            replyCrankParameters();
        } else if (number == 0x46 && (page[6] & 0xFF) == 0x02) {
            replyCrankParameters();
        }
    }

    private void replyCrankParameters() {
        reply = new byte[]{0x02, 0x01, (byte) 0xFF, (byte) 0xFF,
                (byte) Math.round((crankLength - 110) * 2), (byte) crankLengthStatus,
                (byte) (autoCrankLength ? 1 : 0), (byte) 0xFF};
    }
}
