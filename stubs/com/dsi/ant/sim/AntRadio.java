package com.dsi.ant.sim;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.message.ChannelId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device stand-in (not part of the ANT SDK): the simulated ANT radio of this machine, one
 * adapter with a few channels, and the simulated ANT sensors within its range. The channel and
 * plug-in stand-ins of com.dsi.ant read the sensors' pages from here. Everything runs on the
 * main looper, so Robolectric tests advance it with the clock.
 */
public final class AntRadio {
    public static final String ANT_PLUS_NETWORK = "ANT+";
    public static final String PRIVATE_NETWORK = "private";

    static final Handler handler = new Handler(Looper.getMainLooper());

    private static final List<SimSensor> sensors = new CopyOnWriteArrayList<>();
    private static boolean adapterAttached = true;
    private static int channelsInUse;

    /** Channels the adapter has. */
    public static final int CHANNEL_COUNT = 8;

    /** Version text the adapter reports. */
    public static String firmwareVersion = "AVN1.02B00";

    private AntRadio() {
    }

    public static Handler getHandler() {
        return handler;
    }

    public static void attachAdapter(boolean attached) {
        adapterAttached = attached;
    }

    public static boolean isAdapterAttached() {
        return adapterAttached;
    }

    public static void add(SimSensor sensor) {
        sensors.add(sensor);
    }

    /** Removes every sensor and restores an attached adapter with all channels free. */
    public static synchronized void reset() {
        sensors.clear();
        adapterAttached = true;
        channelsInUse = 0;
        handler.removeCallbacksAndMessages(null);
    }

    /** Sensors on the given network whose id matches the (wildcard) search id, in range. */
    public static List<SimSensor> find(String network, ChannelId search, int proximityBin) {
        List<SimSensor> found = new ArrayList<>();
        if (!adapterAttached) return found;
        for (SimSensor sensor : sensors) {
            if (sensor.network.equals(network) && search.matches(sensor.getChannelId())
                    && (proximityBin == 0 || sensor.getProximityBin() <= proximityBin)) {
                found.add(sensor);
            }
        }
        return found;
    }

    public static boolean contains(SimSensor sensor) {
        return adapterAttached && sensors.contains(sensor);
    }

    public static synchronized boolean takeChannel() {
        if (!adapterAttached || channelsInUse >= CHANNEL_COUNT) return false;
        channelsInUse++;
        return true;
    }

    public static synchronized void giveChannel() {
        channelsInUse = Math.max(0, channelsInUse - 1);
    }

    public static synchronized int getChannelsAvailable() {
        return adapterAttached ? CHANNEL_COUNT - channelsInUse : 0;
    }
}
