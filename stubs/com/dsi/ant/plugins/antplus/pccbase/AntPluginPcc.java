package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import android.os.SystemClock;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.SimSensor;

import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for the ANT+ plug-in library's AntPluginPcc, a connection to one ANT+ device through
 * the ANT+ plug-in service. Access searches the simulated radio (com.dsi.ant.sim.AntRadio) for
 * the device; once found, each page the device sends reaches handlePluginEvent (Message.obj holds
 * the 8-byte page, arg1 the RSSI), where each profile decodes it.
 */
public abstract class AntPluginPcc {
    public static final String PLUGIN_PACKAGE = "com.dsi.ant.plugins.antplus";
    static final long SEARCH_TIMEOUT_MS = 30000;
    static final long PAGE_PERIOD_MS = 250;

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private SimSensor sensor;
    private IDeviceStateChangeReceiver stateReceiver;
    private volatile DeviceState deviceState = DeviceState.SEARCHING;
    private boolean hasChannel;
    private volatile boolean released;
    private long lastHeard;

    private final Runnable pageTick = new Runnable() {
        @Override
        public void run() {
            onPageTick();
        }
    };

    protected AntPluginPcc() {
    }

    /** Searches for the device and answers the receiver on the main looper. */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(
            final Context context, int deviceNumber, int deviceType, final int proximityThreshold,
            final T pcc, final IPluginAccessResultReceiver<T> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        final AntPluginPcc base = pcc;
        base.stateReceiver = stateReceiver;
        final ChannelId searchId = new ChannelId(deviceNumber, deviceType, 0);
        final long start = SystemClock.uptimeMillis();
        // Unlike the library, which binds the plug-in service, this polls the simulated radio. The
        // runnable re-posts itself every PAGE_PERIOD_MS and answers the receiver once, when a
        // matching sensor is found, a check fails or SEARCH_TIMEOUT_MS has passed since start.
        AntRadio.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (base.released) return;
                RequestAccessResult failure = null;
                if (!isPluginInstalled(context)) {
                    failure = RequestAccessResult.DEPENDENCY_NOT_INSTALLED;
                } else if (!AntRadio.isAdapterAttached()) {
                    failure = RequestAccessResult.ADAPTER_NOT_DETECTED;
                } else if (!base.hasChannel && !(base.hasChannel = AntRadio.takeChannel())) {
                    failure = RequestAccessResult.CHANNEL_NOT_AVAILABLE;
                } else {
                    List<SimSensor> found = AntRadio.find(AntRadio.ANT_PLUS_NETWORK, searchId,
                            proximityThreshold);
                    if (!found.isEmpty()) {
                        base.sensor = found.get(0);
                        base.deviceState = DeviceState.TRACKING;
                        base.lastHeard = SystemClock.uptimeMillis();
                        resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS,
                                DeviceState.TRACKING);
                        // As the plug-in does, the tracking state also reaches the state receiver.
                        if (base.stateReceiver != null) {
                            base.stateReceiver.onDeviceStateChange(DeviceState.TRACKING);
                        }
                        AntRadio.getHandler().postDelayed(base.pageTick, PAGE_PERIOD_MS);
                        return;
                    }
                    if (SystemClock.uptimeMillis() - start >= SEARCH_TIMEOUT_MS) {
                        failure = RequestAccessResult.SEARCH_TIMEOUT;
                    }
                }
                if (failure == null) {
                    AntRadio.getHandler().postDelayed(this, PAGE_PERIOD_MS);
                } else {
                    base.releaseAccess();
                    resultReceiver.onResultReceived(null, failure, DeviceState.DEAD);
                }
            }
        });
        return new PccReleaseHandle<>(pcc);
    }

    /**
     * Only checks that the plug-in package is installed; no service is bound and no version is
     * checked.
     */
    static boolean isPluginInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Pages come from polling the sensor every PAGE_PERIOD_MS rather than from the service. After
     * SEARCH_TIMEOUT_MS without the sensor in range, the state goes DEAD, access is released and
     * the loop stops.
     */
    private void onPageTick() {
        if (released) return;
        if (AntRadio.contains(sensor)) {
            lastHeard = SystemClock.uptimeMillis();
            setDeviceState(DeviceState.TRACKING);
            Message msg = Message.obtain();
            msg.obj = sensor.currentPage();
            msg.arg1 = sensor.rssi;
            handlePluginEvent(msg);
        } else if (SystemClock.uptimeMillis() - lastHeard >= SEARCH_TIMEOUT_MS) {
            setDeviceState(DeviceState.DEAD);
            releaseAccess();
            return;
        } else {
            setDeviceState(DeviceState.SEARCHING);
        }
        AntRadio.getHandler().postDelayed(pageTick, PAGE_PERIOD_MS);
    }

    private void setDeviceState(DeviceState state) {
        if (deviceState == state) return;
        deviceState = state;
        if (stateReceiver != null) stateReceiver.onDeviceStateChange(state);
    }

    /** Sends a page to the device (acknowledged); false when not connected. */
    protected final boolean sendToDevice(byte[] page) {
        if (released || sensor == null || deviceState != DeviceState.TRACKING) return false;
        sensor.onPageFromDisplay(page);
        return true;
    }

    protected static long timestamp() {
        return System.currentTimeMillis();
    }

    protected static EnumSet<EventFlag> flags() {
        return EnumSet.noneOf(EventFlag.class);
    }

    protected final int getConnectedDeviceType() {
        return sensor == null ? 0 : sensor.deviceType;
    }

    public DeviceState getCurrentDeviceState() {
        return deviceState;
    }

    public void releaseAccess() {
        synchronized (this) {
            if (released) return;
            released = true;
        }
        AntRadio.getHandler().removeCallbacks(pageTick);
        if (hasChannel) AntRadio.giveChannel();
        deviceState = DeviceState.DEAD;
    }

    public static String getMissingDependencyName() {
        return "ANT+ Plugins Service";
    }

    public static String getMissingDependencyPackageName() {
        return PLUGIN_PACKAGE;
    }

    protected String getPluginPrintableName() {
        return getClass().getSimpleName();
    }

    /**
     * Fixed at 0, since no service is bound here.
     */
    protected int getRequiredServiceVersionForBind() {
        return 0;
    }

    protected Intent getServiceBindIntent() {
        return new Intent().setPackage(PLUGIN_PACKAGE);
    }

    /** One page from the device: obj is the 8-byte page, arg1 the RSSI in dBm. */
    protected void handlePluginEvent(Message msg) {
    }
}
