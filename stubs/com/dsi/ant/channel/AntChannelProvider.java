package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import com.dsi.ant.sim.AntRadio;

/**
 * Stand-in for the ANT SDK's AntChannelProvider: hands out channels of the simulated radio
 * (com.dsi.ant.sim.AntRadio) on the ANT+ network or on a private network.
 */
public final class AntChannelProvider {
    public static final String ACTION_CHANNEL_PROVIDER_STATE_CHANGED =
            "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED";
    public static final String NUM_CHANNELS_AVAILABLE =
            "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE";
    public static final String NEW_CHANNELS_AVAILABLE =
            "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE";

    public AntChannelProvider() {
    }

    /**
     * Both capability sets are ignored, so no channel is ever refused for lacking a feature. Every
     * network other than ANT+ maps to the single simulated private network, while the SDK keeps
     * the predefined networks apart.
     */
    public AntChannel acquireChannel(Context context, PredefinedNetwork network,
            Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return acquire(context, network == PredefinedNetwork.ANT_PLUS
                ? AntRadio.ANT_PLUS_NETWORK : AntRadio.PRIVATE_NETWORK);
    }

    /**
     * The network key is ignored, so every key reaches the same simulated private network, whereas
     * the SDK opens the network that the key identifies.
     */
    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey key,
            Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return acquire(context, AntRadio.PRIVATE_NETWORK);
    }

    public int getNumChannelsAvailable() throws RemoteException {
        return AntRadio.getChannelsAvailable();
    }

    private static AntChannel acquire(Context context, String network)
            throws ChannelNotAvailableException {
        if (!AntRadio.isAdapterAttached()) {
            throw new ChannelNotAvailableException(ChannelNotAvailableReason.NO_ADAPTERS_EXIST);
        }
        if (!AntRadio.takeChannel()) {
            throw new ChannelNotAvailableException(ChannelNotAvailableReason.ALL_CHANNELS_IN_USE);
        }
        return new AntChannel(context, network);
    }
}
