package com.dsi.ant.channel;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.SimSensor;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the ANT SDK's AntChannel, one channel of the simulated radio (com.dsi.ant.sim).
 * Once open it runs at its channel period: a background-scan channel hears every matching sensor
 * in range, any other channel tracks the first matching sensor. Received pages go to the channel
 * event handler as BROADCAST_DATA with the extended data the lib config asks for.
 */
public final class AntChannel {
    private static final long DEFAULT_SEARCH_TIMEOUT_MS = 25000;

    private final Context context;
    private final String network;
    private IAntChannelEventHandler channelEventHandler;
    private IAntAdapterEventHandler adapterEventHandler;
    private ChannelState state = ChannelState.UNASSIGNED;
    private boolean backgroundScanning;
    private ChannelId channelId;
    private int period = 8192;
    private int proximityThreshold;
    private long searchTimeoutMs = DEFAULT_SEARCH_TIMEOUT_MS;
    private LibConfig libConfig = new LibConfig();
    private SimSensor tracked;
    private long searchStart;
    private byte[] pendingAck;
    private boolean released;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    AntChannel(Context context, String network) {
        this.context = context;
        this.network = network;
    }

    public void setAdapterEventHandler(IAntAdapterEventHandler handler) throws RemoteException {
        adapterEventHandler = handler;
    }

    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
        channelEventHandler = handler;
    }

    /**
     * The channel type is ignored, so every channel receives like a slave channel, while a
     * master-type ANT channel would transmit instead.
     */
    public void assign(ChannelType channelType)
            throws RemoteException, AntCommandFailedException {
        checkNotReleased(MessageFromHostType.ASSIGN_CHANNEL);
        synchronized (this) {
            state = ChannelState.ASSIGNED;
        }
    }

    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment)
            throws RemoteException, AntCommandFailedException, UnsupportedFeatureException {
        assign(channelType);
        backgroundScanning = extendedAssignment.isBackgroundScanningEnabled();
    }

    public void setChannelId(ChannelId channelId)
            throws RemoteException, AntCommandFailedException {
        checkNotReleased(MessageFromHostType.CHANNEL_ID);
        this.channelId = channelId;
    }

    /**
     * This is empty in the stub; the SDK turns off event buffering on the channel.
     */
    public void disableEventBuffer() throws RemoteException {
    }

    /**
     * The frequency is ignored, so a channel hears matching simulated sensors on any frequency,
     * unlike real ANT, where both ends must share the RF frequency.
     */
    public void setRfFrequency(int rfFrequency) throws RemoteException {
    }

    public void setPeriod(int period) throws RemoteException {
        this.period = period;
    }

    public void setProximityThreshold(int proximityThreshold) throws RemoteException {
        this.proximityThreshold = proximityThreshold;
    }

    /**
     * The stub has only this one search timeout, where real ANT also keeps a separate
     * high-priority search timeout.
     */
    public void setSearchTimeout(LowPrioritySearchTimeout timeout) throws RemoteException {
        searchTimeoutMs = timeout.getMillis();
    }

    public void setAdapterWideLibConfig(final LibConfig libConfig) throws RemoteException {
        this.libConfig = libConfig;
        final IAntAdapterEventHandler handler = adapterEventHandler;
        if (handler != null) {
            AntRadio.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handler.onLibConfigChange(libConfig);
                }
            });
        }
    }

    public synchronized void open() throws RemoteException, AntCommandFailedException {
        checkNotReleased(MessageFromHostType.OPEN_CHANNEL);
        if (state != ChannelState.ASSIGNED || channelId == null) {
            throw new AntCommandFailedException(MessageFromHostType.OPEN_CHANNEL,
                    AntCommandFailureReason.CHANNEL_RESPONSE, null);
        }
        state = ChannelState.SEARCHING;
        searchStart = SystemClock.uptimeMillis();
        AntRadio.getHandler().postDelayed(tick, periodMillis());
    }

    /**
     * The payload is sent at the next tick. It counts as acknowledged whenever a sensor is being
     * tracked, while real ANT reports success only when the other end acknowledges it.
     */
    public synchronized void startSendAcknowledgedData(byte[] payload)
            throws RemoteException, AntCommandFailedException {
        checkNotReleased(MessageFromHostType.ACKNOWLEDGED_DATA);
        if (pendingAck != null) {
            throw new AntCommandFailedException(MessageFromHostType.ACKNOWLEDGED_DATA,
                    AntCommandFailureReason.TRANSFER_IN_PROGRESS, null);
        }
        pendingAck = payload.clone();
    }

    /**
     * The page goes straight to the tracked sensor rather than waiting for the next channel
     * period, and it is dropped when nothing is tracked.
     */
    public synchronized void setBroadcastData(byte[] payload) throws RemoteException {
        if (tracked != null) tracked.onPageFromDisplay(payload.clone());
    }

    public BurstState getBurstState() throws RemoteException {
        return new BurstState(false);
    }

    public synchronized ChannelStatusMessage requestChannelStatus()
            throws RemoteException, AntCommandFailedException {
        checkNotReleased(MessageFromHostType.REQUEST_MESSAGE);
        return new ChannelStatusMessage(new AntMessageParcel(
                MessageFromAntType.CHANNEL_STATUS.getMessageId(), new byte[]{0, (byte) state.ordinal()}));
    }

    public AntVersionMessage requestAntVersion() throws RemoteException, AntCommandFailedException {
        checkNotReleased(MessageFromHostType.REQUEST_MESSAGE);
        byte[] text = (AntRadio.firmwareVersion + "\0").getBytes(StandardCharsets.US_ASCII);
        return new AntVersionMessage(
                new AntMessageParcel(MessageFromAntType.ANT_VERSION.getMessageId(), text));
    }

    /** Gives the channel back to the radio, which then tells apps that channels are free. */
    public void release() {
        synchronized (this) {
            if (released) return;
            released = true;
            state = ChannelState.UNASSIGNED;
            tracked = null;
        }
        AntRadio.getHandler().removeCallbacks(tick);
        AntRadio.giveChannel();
        Intent intent = new Intent(AntChannelProvider.ACTION_CHANNEL_PROVIDER_STATE_CHANGED);
        intent.putExtra(AntChannelProvider.NUM_CHANNELS_AVAILABLE, AntRadio.getChannelsAvailable());
        intent.putExtra(AntChannelProvider.NEW_CHANNELS_AVAILABLE, true);
        context.sendBroadcast(intent);
    }

    private void checkNotReleased(MessageFromHostType type) throws AntCommandFailedException {
        if (released) {
            throw new AntCommandFailedException(type, AntCommandFailureReason.CHANNEL_RELEASING,
                    null);
        }
    }

    private long periodMillis() {
        return Math.max(1, period * 1000L / 32768);
    }

    private void onTick() {
        synchronized (this) {
            if (state != ChannelState.SEARCHING && state != ChannelState.TRACKING) return;
            if (backgroundScanning) {
                for (SimSensor sensor : AntRadio.find(network, channelId, proximityThreshold)) {
                    receive(sensor);
                }
            } else {
                trackAndReceive();
            }
            if (state == ChannelState.SEARCHING || state == ChannelState.TRACKING) {
                AntRadio.getHandler().postDelayed(tick, periodMillis());
            }
        }
    }

    private void trackAndReceive() {
        long now = SystemClock.uptimeMillis();
        if (tracked != null && !AntRadio.contains(tracked)) {
            tracked = null;
            state = ChannelState.SEARCHING;
            searchStart = now;
            event(EventCode.RX_FAIL_GO_TO_SEARCH);
        }
        if (tracked == null) {
            List<SimSensor> found = AntRadio.find(network, channelId, proximityThreshold);
            if (!found.isEmpty()) {
                tracked = found.get(0);
                state = ChannelState.TRACKING;
            } else if (searchTimeoutMs > 0 && now - searchStart >= searchTimeoutMs) {
                state = ChannelState.ASSIGNED;
                event(EventCode.RX_SEARCH_TIMEOUT);
                event(EventCode.CHANNEL_CLOSED);
            }
        }
        if (tracked != null) {
            receive(tracked);
        }
        if (pendingAck != null) {
            if (tracked != null) tracked.onPageFromDisplay(pendingAck);
            pendingAck = null;
            event(tracked != null ? EventCode.TRANSFER_TX_COMPLETED : EventCode.TRANSFER_TX_FAILED);
        }
    }

    private void receive(SimSensor sensor) {
        byte[] page = sensor.currentPage();
        boolean withId = libConfig.getEnableChannelIdOutput();
        boolean withRssi = libConfig.getEnableRssiOutput();
        byte[] content = new byte[9 + (withId || withRssi ? 1 : 0) + (withId ? 4 : 0) + (withRssi ? 3 : 0)];
        System.arraycopy(page, 0, content, 1, 8);
        if (withId || withRssi) {
            int pos = 10;
            content[9] = (byte) ((withId ? ExtendedData.FLAG_CHANNEL_ID : 0)
                    | (withRssi ? ExtendedData.FLAG_RSSI : 0));
            if (withId) {
                System.arraycopy(sensor.getChannelId().getMessageContent(), 0, content, pos, 4);
                pos += 4;
            }
            if (withRssi) {
                MessageUtils.placeInArray(0x20, content, pos);
                content[pos + 1] = (byte) sensor.rssi;
                content[pos + 2] = (byte) -96;
            }
        }
        deliver(MessageFromAntType.BROADCAST_DATA, content);
    }

    private void event(EventCode code) {
        deliver(MessageFromAntType.CHANNEL_EVENT, new byte[]{0, 1, (byte) code.getRawValue()});
    }

    private void deliver(MessageFromAntType type, byte[] content) {
        IAntChannelEventHandler handler = channelEventHandler;
        if (handler != null) {
            handler.onReceiveMessage(type, new AntMessageParcel(type.getMessageId(), content));
        }
    }
}
