package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.SimSensor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for the ANT+ plug-in library's MultiDeviceSearch: searches the simulated radio
 * (com.dsi.ant.sim.AntRadio) for ANT+ devices of the given types until closed, reporting each
 * device once and its RSSI on every pass.
 */
public class MultiDeviceSearch {

    /**
     * Lacks the library's UNKNOWN_OLDSERVICE value.
     */
    public enum RssiSupport {
        UNAVAILABLE, AVAILABLE
    }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport supportsRssi);

        void onDeviceFound(MultiDeviceSearchResult deviceFound);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultId, int rssi);
    }

    public static class MultiDeviceSearchResult {
        final int resultID;
        final SimSensor sensor;

        MultiDeviceSearchResult(int resultID, SimSensor sensor) {
            this.resultID = resultID;
            this.sensor = sensor;
        }

        public int getAntDeviceNumber() {
            return sensor.deviceNumber;
        }

        public DeviceType getAntDeviceType() {
            return DeviceType.getValueFromInt(sensor.deviceType);
        }

        public String getDeviceDisplayName() {
            return getAntDeviceType() + " " + sensor.deviceNumber;
        }
    }

    private final List<MultiDeviceSearchResult> results = new ArrayList<>();
    private boolean closed;

    private final Runnable pass;

    public MultiDeviceSearch(final Context context, final EnumSet<DeviceType> deviceTypes,
            final SearchCallbacks searchCallbacks, final RssiCallback rssiCallback) {
        // Each pass polls the simulated radio instead of the plug-in service, with no proximity
        // limit, and re-posts itself every PAGE_PERIOD_MS until close.
        pass = new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                for (SimSensor sensor : AntRadio.find(AntRadio.ANT_PLUS_NETWORK,
                        new ChannelId(0, 0, 0), 0)) {
                    if (!deviceTypes.contains(DeviceType.getValueFromInt(sensor.deviceType))) continue;
                    MultiDeviceSearchResult result = null;
                    for (MultiDeviceSearchResult r : results) {
                        if (r.sensor == sensor) result = r;
                    }
                    if (result == null) {
                        result = new MultiDeviceSearchResult(results.size() + 1, sensor);
                        results.add(result);
                        searchCallbacks.onDeviceFound(result);
                    }
                    if (rssiCallback != null) rssiCallback.onRssiUpdate(result.resultID, sensor.rssi);
                }
                AntRadio.getHandler().postDelayed(this, AntPluginPcc.PAGE_PERIOD_MS);
            }
        };
        AntRadio.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                if (!AntPluginPcc.isPluginInstalled(context)) {
                    closed = true;
                    searchCallbacks.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
                } else if (!AntRadio.isAdapterAttached()) {
                    closed = true;
                    searchCallbacks.onSearchStopped(RequestAccessResult.ADAPTER_NOT_DETECTED);
                } else {
                    // RSSI support here follows only whether an rssiCallback was given, not what
                    // the plug-in service supports as in the library.
                    searchCallbacks.onSearchStarted(rssiCallback != null ? RssiSupport.AVAILABLE
                            : RssiSupport.UNAVAILABLE);
                    pass.run();
                }
            }
        });
    }

    public void close() {
        closed = true;
        AntRadio.getHandler().removeCallbacks(pass);
    }
}
