/*
 * Exposes ANT hardware to the shared channel layer. The constructor sets the ANT plugin log level
 * from the app's debuggable flag, builds an AntDiscoveryManager whose found, updated and lost
 * callbacks forward to the channel callbacks, starts a channel-count listener, and binds
 * AntServiceManager. getDeviceType turns the ANT support check and the adapter count into a
 * HardwareStatus. configureChannels turns requested device keys into discovery networks and
 * reports a per-key result. shutdown undoes the constructor's listener and binding and empties the
 * discovery network set.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.utility.log.LogAnt;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import unnamed.AntServiceChecker.AntSupportStatus;
import unnamed.AntSensors.DeviceKey;
import unnamed.ResultHolder.Result;
import unnamed.Connector.HardwareStatus;

/** ANT stack: reports the ANT hardware state and runs ANT discovery. */
public final class AntStack extends AntChannelPccBase {

    /** Log key for this class */
    private final static Logger log =
            new Logger("ANTStack");

    /**
     * Shared between configureChannels and shutdown, which both edit its networks set and then
     * dispatch networks_changed.
     */
    private final AntDiscoveryManager discovery;

    /** Register to listen for ANT channel provider count changing.
     */
    private final ChannelProviderReceiver channelListener = new ChannelProviderReceiver() {
        // Lets the listener report only transitions: going from 0 to 4 channels fires a device
        // state change, while going from 4 to 2 does not.
        boolean lastHasChannels = false;
        @Override
        protected final void onChannelProviderStateChanged (boolean newChannelsAvailable, int numChannelsAvailable) {
            log.debug("<< ANT onStateChange newChannelsAvailable=" + newChannelsAvailable,
                    "numChannelsAvailable=" + numChannelsAvailable);
            final boolean hasChannels =
                    numChannelsAvailable > 0;
            if (lastHasChannels != hasChannels) {
                callbacks.onDeviceStateChange(AntStack.this, getDeviceType());
            }
            lastHasChannels = hasChannels;
        }
    };

    public AntStack(Context context, ChannelCallbacks callbacks) {
        super(context, callbacks);
        // The log level call is wrapped so that a failure there only logs a warning and does not
        // stop construction.
        try {
            if (AppEnvironment.isDebuggable(context)) {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.VERBOSE, context);
            } else {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.NONE, context);
            }
        } catch(Exception e) {
            log.warn("ANTStack Exception calling setDebugLevel", e);
        }

        discovery = new AntDiscoveryManager(context) {
            @Override
            protected final void onChannelFound(ConnectionParams params) {
                callbacks.onDeviceDiscovered(params);
            }
            @Override
            protected final void onChannelUpdated(ConnectionParams params, int rssi) {
                callbacks.onRssiChanged(params, rssi);
            }
            @Override
            protected final void onChannelLost(ConnectionParams params) {
                callbacks.onDeviceLost(params);
            }
        };
        channelListener.start(context);
        AntServiceManager.bind(context);
    }

    @Override
    public DeviceKey getChannelType() {
        return DeviceKey.ANT;
    }

    @Override
    public HardwareStatus getDeviceType() {
        final AntSupportStatus status = AntServiceChecker.checkStatus(context);
        final HardwareStatus state;
        switch(status) {
            case SUPPORTED:
                // ANT support with no adapters reported is treated as present but not enabled
                // rather than ready.
                state = AntServiceManager.getAdapterInfo().size() > 0 ? HardwareStatus.HARDWARE_READY
                        : HardwareStatus.HARDWARE_NOT_ENABLED;
                break;
            case MISSING_SERVICES:
                state = HardwareStatus.HARDWARE_NOT_ENABLED;
                break;
            case NOT_SUPPORTED:
                state = HardwareStatus.HARDWARE_NOT_SUPPORTED;
                break;
            default:
                Logger.fail(status);
                state = HardwareStatus.HARDWARE_NOT_SUPPORTED;
                break;
        }
        return state;
    }

    @Override
    public void shutdown() {
        log.debug("shutdown");
        super.shutdown();
        discovery.log.debug("shutdown");
        // Emptying the network set and dispatching the change leaves discovery with no networks to
        // search.
        discovery.networks.clear();
        discovery.dispatchEvent(AntDiscoveryManager.DiscoveryEvent.networks_changed);
        channelListener.stop();
        AntServiceManager.unbind();
    }

    @Override
    public void configureChannels(
            Set<DeviceKey> scan, Map<DeviceKey, Result> results) {
        final boolean supported =
                AntServiceChecker.checkStatus(discovery.context) == AntSupportStatus.SUPPORTED;
        // discover the ANT networks requested
        discovery.networks.clear();
        // Keys that do not map to an ANT network type are skipped and get no entry in results.
        for (DeviceKey key : scan) {
            final NetworkType network = NetworkType.fromNetworkKind(key);
            if (network != null) {
                // When ANT is unsupported, no network is added, so the check further down is
                // skipped and these keys keep HARDWARE_NOT_SUPPORTED.
                if (supported) {
                    discovery.networks.add(network);
                    results.put(key, Result.SUCCESS);
                    continue;
                }
                results.put(key, Result.HARDWARE_NOT_SUPPORTED);
            }
        }
        final Iterator<?> iterator = discovery.networks.iterator();
        String networkList = "[";
        while (iterator.hasNext()) {
            networkList = networkList + iterator.next() + " ";
        }
        // Builds text such as "[A B]" for the log; trim drops the trailing space, and an empty set
        // gives "[]".
        final String networkText = networkList.trim() + "]";
        discovery.log.debug("refreshDiscoveryState ", networkText);
        discovery.dispatchEvent(AntDiscoveryManager.DiscoveryEvent.networks_changed);
        if (discovery.networks.size() > 0) {
            // Checked under the discovery state lock so the state cannot change between the test
            // and the rollback.
            synchronized (discovery.stateHolder) {
                // discovery cannot start in these states
                if (discovery.stateHolder.state instanceof AntDiscoveryManager.WaitForBindState
                        || discovery.stateHolder.state instanceof AntDiscoveryManager.RecoveringState) {
                    discovery.log.error("refreshDiscoveryState start discovery failed");
                    for (DeviceKey key : scan) {
                        if (NetworkType.fromNetworkKind(key) != null) {
                            // Overwrites the earlier SUCCESS for every ANT key, and the set is
                            // then emptied so the results and the discovery networks agree.
                            results.put(key, Result.HARDWARE_NOT_ENABLED);
                        }
                    }
                    discovery.networks.clear();
                    discovery.dispatchEvent(AntDiscoveryManager.DiscoveryEvent.networks_changed);
                }
            }
        }
    }

    @Override
    public Logger getLogger() {
        return log;
    }

}
