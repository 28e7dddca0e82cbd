package com.dsi.ant.sim;

import android.os.SystemClock;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.MessageUtils;

/**
 * Device stand-in (not part of the ANT SDK): one simulated ANT sensor. It transmits one 8-byte
 * page every PERIOD_MS: mostly its profile's data page, with the common manufacturer (0x50),
 * product (0x51) and battery (0x52) pages in between. Every receiver listening in the same period
 * hears the same page; the state advances by the time passed when a new period's page is made.
 */
public abstract class SimSensor {
    public final int deviceType;
    public final int deviceNumber;
    public final int transmissionType;
    final String network;

    public volatile int rssi = -60;
    public int manufacturerId = 1;
    public int modelNumber = 1;
    public int hardwareRevision = 1;
    public int softwareRevision = 10;
    public long serialNumber = 12345;
    /** Battery status code of page 0x52 (1 new .. 5 critical). */
    public int batteryStatus = 2;
    public double batteryVolts = 2.9;

    /** False for a sensor whose pages hold only its data (no page number, no common pages). */
    protected boolean commonPages = true;

    public static final long PERIOD_MS = 250;

    private double operatingSeconds;
    private long lastMillis = -1;
    private int messageCount;
    private long period = -1;
    private byte[] page;

    protected SimSensor(int deviceType, int deviceNumber) {
        this(deviceType, deviceNumber, 1, AntRadio.ANT_PLUS_NETWORK);
    }

    protected SimSensor(int deviceType, int deviceNumber, int transmissionType, String network) {
        this.deviceType = deviceType;
        this.deviceNumber = deviceNumber;
        this.transmissionType = transmissionType;
        this.network = network;
    }

    public final ChannelId getChannelId() {
        return new ChannelId(deviceNumber, deviceType, transmissionType);
    }

    /** Proximity bin 1 (near, -40 dBm or more) to 10 (far), 5 dB a bin. */
    public final int getProximityBin() {
        return Math.max(1, Math.min(10, (-40 - rssi) / 5 + 1));
    }

    /** The page sent in the current period. */
    public final synchronized byte[] currentPage() {
        long now = SystemClock.uptimeMillis();
        if (now / PERIOD_MS != period) {
            period = now / PERIOD_MS;
            page = nextPage(now);
        }
        return page.clone();
    }

    private byte[] nextPage(long now) {
        double seconds = lastMillis < 0 ? 0 : (now - lastMillis) / 1000.0;
        lastMillis = now;
        operatingSeconds += seconds;
        advance(seconds);
        messageCount++;
        switch (commonPages ? messageCount % 65 : 0) {
            case 20:
                return commonPage(0x50, 0xFF, 0xFF, hardwareRevision, manufacturerId & 0xFF,
                        manufacturerId >> 8, modelNumber & 0xFF, modelNumber >> 8);
            case 40: {
                byte[] page = commonPage(0x51, 0xFF, 0xFF, softwareRevision, 0, 0, 0, 0);
                MessageUtils.placeInArray(serialNumber, page, 4, 4);
                return page;
            }
            case 60: {
                byte[] page = commonPage(0x52, 0xFF, 0xFF, 0, 0, 0,
                        (int) Math.round((batteryVolts % 1) * 256) & 0xFF,
                        0x80 | (batteryStatus << 4) | ((int) batteryVolts & 0x0F));
                MessageUtils.placeInArray((long) (operatingSeconds / 2), page, 3, 3);
                return page;
            }
            default:
                return dataPage(messageCount);
        }
    }

    private static byte[] commonPage(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < 8; i++) page[i] = (byte) values[i];
        return page;
    }

    /** Moves the simulated state on by the given time. */
    protected abstract void advance(double seconds);

    /** The profile's data page for the given message number. */
    protected abstract byte[] dataPage(int messageCount);

    /** A page a display sent to the sensor (acknowledged or broadcast). */
    public void onPageFromDisplay(byte[] page) {
    }

    /** Counts events at a steady rate: whole events and the time of the last, in 1/1024 s. */
    protected static final class EventCounter {
        public double events;
        public double eventTime;
        private double time;

        public void advance(double seconds, double eventsPerSecond) {
            time += seconds;
            double before = Math.floor(events);
            events += seconds * eventsPerSecond;
            if (Math.floor(events) > before && eventsPerSecond > 0) {
                eventTime = time - (events - Math.floor(events)) / eventsPerSecond;
            }
        }

        public int count() {
            return (int) Math.floor(events);
        }

        public int time1024() {
            return (int) Math.round(eventTime * 1024);
        }
    }
}
