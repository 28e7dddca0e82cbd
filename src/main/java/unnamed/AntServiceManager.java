package unnamed;

import android.content.Context;
import android.os.RemoteException;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.fromant.AntVersionMessage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A utility class which wraps the underlying AntService API.
 */
public final class AntServiceManager {

    // //////////////////////////////////////////////////////////////////////////////
    // FIELDS

    private static final Logger log = new Logger("ANTService");

    /**
     * Set by bind and cleared by unbind. Every access is inside a static synchronized method of
     * this class.
     */
    private static AntServiceBinder binder;

    //
    // Adapters of the bound service, empty if not bound.
    //

    public synchronized static Collection<AdapterInfo> getAdapterInfo() {
        return (binder == null) ? new ArrayList<AdapterInfo>() : binder.getAdapters();
    }

    //
    // Bind to ANT Service. Can be called multiple times.
    //

    public synchronized static void bind(Context context) {
        log.debug("bind");
        // Repeated binds reuse the existing binder and send bind_req each time; the binder's state
        // binds the service only when not bound yet.
        if (binder == null) {
            binder = new AntServiceBinder(context);
        }
        AntServiceBinder.log.debug("bind");
        binder.postEvent(AntServiceBinder.Event.bind_req);
    }

    //
    // Unbind to ANT Service. An unbind will be ignored if not currently bound.
    //

    public synchronized static void unbind() {
        if (binder != null) {
            log.debug("unbind");
            AntServiceBinder.log.debug("unbind");
            binder.postEvent(AntServiceBinder.Event.unbind_req);
            // From here on isBound is false and acquireChannel returns null until bind is called
            // again.
            binder = null;
        } else {
            log.error("unbind not bound");
        }
    }

    public synchronized static boolean isBound() {
        // A binder alone is not enough; its service must also be present.
        return binder != null && binder.getService() != null;
    }

    /**
     * Acquire a Channel, AntPlus or Shimano.
     *
     * @param context
     * @param networkType
     * @param capabilities to acquire
     * @return AntChannelWrapper or null
     */
    public synchronized static AntChannelWrapper acquireChannel(Context context, NetworkType networkType, Capabilities capabilities) {

        // ////////////////////////////////////////
        // Check Service

        final long ms_start = Duration.monotonicMillis();

        // Every failure path returns null rather than throwing: not bound, no provider, or a
        // caught exception.
        if (binder == null) {
            log.debug("acquireChannel not bound");
            return null;
        }

        final AntChannelProvider antChannelProvider = binder.getChannelProvider();

        if (antChannelProvider == null) {
            log.debug("acquireChannel getAntChannelProvider FAILED");
            return null;
        }

        // //////////////////////////////////////////////
        // Acquire the channel using the underlying API

        log.verbose("acquireChannel", networkType, capabilities);

        AntChannelWrapper antChannelWrapper = null;

        try {

            switch (networkType) {
                case ANT_PLUS: {
                    AntChannel antChannel = antChannelProvider.acquireChannel(
                            context, PredefinedNetwork.ANT_PLUS, null, capabilities);
                    antChannelWrapper = new AntChannelWrapper(antChannel);
                }
                break;

                case SHIMANO: {
                    // Shimano private network key
                    AntChannel antChannel = antChannelProvider.acquireChannelOnPrivateNetwork(
                            context, new NetworkKey(new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0}),
                            null, capabilities);
                    antChannelWrapper = new AntChannelWrapper(antChannel);
                }
                break;
            }
        } catch (ChannelNotAvailableException e) {
            log.error("acquireChannel ChannelNotAvailableException", e);
            e.printStackTrace();
        } catch (RemoteException e) {
            log.error("acquireChannel RemoteException", e);
            e.printStackTrace();
            AntServiceBinder.log.error("handleRemoteException");
            // A RemoteException is reported to the binder as unbound; the static binder itself
            // stays set.
            binder.postEvent(AntServiceBinder.Event.unbound);
        } catch (UnsupportedFeatureException e) {
            log.error("acquireChannel UnsupportedFeatureException", e);
            e.printStackTrace();
        }

        // //////////////////////////////////////////////////
        // Once only, check whether an rssi bias is needed

        if (antChannelWrapper != null)
            checkRssiBias(context, antChannelWrapper);

        // //////////////////////////////////////////////
        // Log the result

        log.debugIf(antChannelWrapper != null, "acquireChannel", Strings.toStatusText(antChannelWrapper != null), "took", Duration.millisSince(ms_start) + "ms");

        return antChannelWrapper;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Set up an rssi bias as needed for some ANT firmware versions

    private static Integer rssiBias;

    private synchronized static void checkRssiBias(Context context, AntChannelWrapper antChannel) {
        // Decided once per process. The first acquired channel fixes the bias, and unbind does not
        // reset it.
        if (rssiBias == null) {
            AntVersionMessage antVersionMessage = antChannel.requestAntVersion();

            String antVersion = antVersionMessage != null ?
                antVersionMessage.getVersionString() : null;

            if (antVersion == null) {
                log.error("checkSetRssiBias antChannel.getVersionString returned null");
                // A missing version fixes the bias at 0 for good.
                rssiBias = 0;

            } else if (antVersion.equals("AVN1.01B04") || antVersion.equals("AVN1.01B05")) {
                // These versions need a bias unless the AntService version is newer than 40700
                if (AntService.getVersionCode(context) > 40700) {
                    log.debug("checkSetRssiBias rssi bias not needed");
                    rssiBias = 0;
                } else {
                    log.warn("checkSetRssiBias rssi bias needed");
                    // A service version code of exactly 40700 or lower gets the bias.
                    rssiBias = -55;
                }
            } else {
                log.debug("checkSetRssiBias rssi bias not needed");
                rssiBias = 0;
            }
        }
    }

    /**
     * Before the first channel is acquired the bias is 0, so the raw value comes back. With bias
     * -55, raw -60 gives -115.
     */
    public synchronized static int withRssiBias(int rawRssi) {
        return rawRssi + (rssiBias != null ? rssiBias.intValue() : 0);
    }
}
