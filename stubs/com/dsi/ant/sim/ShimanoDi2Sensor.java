package com.dsi.ant.sim;

import unnamed.ShimanoDataPage.PageType;

/**
 * Device stand-in: a simulated Shimano Di2 shifting system on the private network (device type
 * 1). It takes turns sending its battery level and number of speeds page (current gears, 1-based,
 * and battery percent), its bike status page (gear counts) and its switch status page (per switch
 * a sequence number and the last command). The page numbers are the app's ShimanoDataPage ones.
 * It keeps the last ANT slave status request page a display sent.
 */
public final class ShimanoDi2Sensor extends SimSensor {
    public volatile int frontGear = 1;
    public volatile int rearGear = 1;
    public volatile int battery;
    public final int frontGears;
    public final int rearGears;
    public volatile byte[] lastRequest;
    /** Right 1, left 1, right 2, left 2: command in the high, sequence in the low nibble. */
    private final int[] switches = {0xF0, 0xF0, 0xF0, 0xF0};

    public ShimanoDi2Sensor(int deviceNumber, int frontGears, int rearGears, int battery) {
        super(1, deviceNumber, 1, AntRadio.PRIVATE_NETWORK);
        this.frontGears = frontGears;
        this.rearGears = rearGears;
        this.battery = battery;
        commonPages = false;
    }

    /** A single click of the switch (0 right 1, 1 left 1, 2 right 2, 3 left 2). */
    public synchronized void click(int index) {
        switches[index] = 0x10 | ((switches[index] + 1) & 0x0F);
    }

    @Override
    protected void advance(double seconds) {
    }

    @Override
    protected synchronized byte[] dataPage(int messageCount) {
        switch (messageCount % 3) {
            case 0:
                return new byte[]{(byte) PageType.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS.pageNumber, 0,
                        (byte) frontGear, (byte) rearGear, (byte) battery, 0, (byte) 0xFF, (byte) 0xFF};
            case 1:
                return new byte[]{(byte) PageType.BIKE_STATUS.pageNumber, (byte) 0xFF,
                        (byte) frontGears, (byte) rearGears, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            default:
                return new byte[]{(byte) PageType.SWITCH_STATUS.pageNumber, (byte) switches[0],
                        (byte) switches[1], (byte) switches[2], (byte) switches[3], (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF};
        }
    }

    @Override
    public void onPageFromDisplay(byte[] page) {
        if ((page[0] & 0xFF) == PageType.ANT_SLAVE_STATUS.pageNumber) lastRequest = page;
    }
}
