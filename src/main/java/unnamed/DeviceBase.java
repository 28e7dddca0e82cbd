/*
 * Base class for a connected device. It holds the connection parameters, the callback, the Android
 * context and a set of helpers keyed by their concrete class. Each packet passed to onEvent goes
 * to every registered helper. getCapability returns the first helper that reports the requested
 * capability. Subclasses supply connect, disconnect, getState and the logger, and init simply
 * calls connect.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DeviceBase {
    /**
     * The key is the helper's exact runtime class. ConcurrentHashMap has no defined iteration
     * order, so the order helpers see packets, and which helper wins in getCapability, is not
     * fixed.
     */
    protected final Map<Class<? extends BaseHelper>, BaseHelper> helpers = new ConcurrentHashMap<>();

    public final ConnectionParams connectionParams;
    public final DeviceCallback callback;
    public final Context context;

    public abstract Logger getLogger();

    public void onEvent(Packet packet) {
        for(BaseHelper helper : helpers.values()) {
            helper.processPacket(packet);
        }
    }

    public interface DeviceCallback {
        void onCommand(Connector.ConnectionEvent event);
        void onMessage(BleScanCallback bleDevice);
        void onCapability(Capability.CapabilityType capability);
        void onStateChanged(Connector.ConnectionState state);
        ResultHolder createHelper(BleScanCallback request, AntSensors.DeviceKey... networkType);
        void onLog(String tag, String msg);
    }

    protected DeviceBase(Context context, ConnectionParams params, DeviceCallback callback) {
        this.context = context;
        this.connectionParams = params;
        this.callback = callback;
    }

    public String getName() {
        return this.connectionParams.getName();
    }

    public abstract void connect();

    /**
     * Starts the device once, when its connection is opened.
     */
    public void init() {
        connect();
    }

    public abstract Connector.ConnectionState getState();

    public abstract void disconnect();

    public final ProductType getMode() {
        return connectionParams.getDeviceType();
    }

    public final Capability getCapability(Capability.CapabilityType capability) {
        // Scans helpers in map order and returns the first whose capability collection contains
        // the type. Returns null when no helper has it or none are registered.
        for(BaseHelper helper : this.helpers.values()) {
            boolean caps = helper.getCapabilities().contains(capability);

            if(caps) {
                return helper;
            }
        }

        return null;
    }

    protected final Map<Class<? extends BaseHelper>, BaseHelper> copyHelpers() {
        // Returns a snapshot, so callers can iterate or modify it without touching the live
        // concurrent map.
        return new HashMap<>(this.helpers);
    }

    public final BaseHelper getHelper(Class<? extends BaseHelper> helperClazz) {
        return this.helpers.get(helperClazz);
    }

    protected final void registerHelper(BaseHelper helper) {
        // The put runs before the duplicate check, so on a duplicate the new helper has already
        // replaced the old one when the AssertionError is thrown. Because the key comes from
        // getClass(), a subclass of a registered helper counts as a separate key.
        BaseHelper existing = this.helpers.put(helper.getClass(), helper);
        String className = helper.getClass().getSimpleName();

        if(existing != null) {
            throw new AssertionError("Helper already registered for type " + className);
        } else {
            getLogger().debug("registerHelper", className);
        }
    }
}
