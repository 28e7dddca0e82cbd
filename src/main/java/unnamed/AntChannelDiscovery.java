/*
 * Discovers nearby ANT sensors by holding one bidirectional slave channel with background scanning
 * enabled and turning each received message's channel ID and RSSI into listener callbacks. start
 * acquires, configures and opens the channel, and stop releases it. The ChannelManagerBase
 * callbacks keep the channel searching while started. A closed channel is reconfigured and
 * reopened, an open refused because a background scan is busy is retried on the next scan-state
 * change, and newly available channels are acquired when none is held. Every read and write of the
 * shared DiscoveryState happens inside that object's monitor.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;

import java.util.HashSet;
import java.util.Set;

import unnamed.AntServiceChecker.AntSupportStatus;

public class AntChannelDiscovery extends ChannelManagerBase {
    private final DiscoveryListener listener;
    private final Logger logger4;

    /**
     * onDataMessage calls these methods while it holds the state lock, so an implementation that
     * calls back into this class runs under that lock.
     */
    static interface DiscoveryListener {
        public Context getContext();

        public void onDeviceFound(SensorType type, int deviceNumber, int transmissionType);

        public void onRssiFound(SensorType type, int deviceNumber, int transmissionType, int rssi);
    }

    /**
     * started is true from a supported start until stop. waitingForScan marks an open deferred by
     * a busy background scan. foundDevices holds the channel IDs already reported, until stop
     * clears it.
     */
    final class DiscoveryState {
        AntChannelWrapper channel;
        boolean started = false;
        boolean waitingForScan = false;
        boolean releaseRequested = false;
        Set<ChannelId> foundDevices = new HashSet<>();
        /**
         * Stays within 0..10 through increaseSensitivity and decreaseSensitivity. configureChannel
         * passes it to setProximityThreshold.
         */
        int sensitivity = 0;
    }

    private final DiscoveryState state = new DiscoveryState();

    private AntChannelDiscovery(ChannelConfig channelConfig, DiscoveryListener listener) {
        super(channelConfig);
        this.listener = listener;
        logger4 = new Logger("ANTChannelManagerDiscovery-" + channelConfig.protocol);
    }

    /**
     * Both factories use a bidirectional slave channel and differ only in network type and the
     * third ChannelConfig argument, 0x2000 here and 0x2006 for Shimano.
     */
    public static AntChannelDiscovery createAntPlus(DiscoveryListener listener) {
        ChannelConfig channelConfig =
                new ChannelConfig(NetworkType.ANT_PLUS, 0, 0x2000, ChannelType.BIDIRECTIONAL_SLAVE);
        return new AntChannelDiscovery(channelConfig, listener);
    }

    public static AntChannelDiscovery createShimano(DiscoveryListener listener) {
        ChannelConfig channelConfig =
                new ChannelConfig(NetworkType.SHIMANO, 0, 0x2006, ChannelType.BIDIRECTIONAL_SLAVE);
        return new AntChannelDiscovery(channelConfig, listener);
    }

    @Override
    public String toString() {
        return logger4.getTag();
    }

    @Override // from ChannelManagerBase
    protected final void onNewChannelsAvailable() {
        // Acquires only while discovery is started and no channel is held, for example after
        // onChannelDeath2 cleared it or after start failed to acquire one. An acquire failure
        // leaves nothing to release, but a command failure releases the partly set-up channel.
        synchronized (state) {
            if (state.started && state.channel == null) {
                try {
                    acquireChannel(channelConfig, "onAntNewChannelsAvailable");
                    configureChannel(channelConfig, "onAntNewChannelsAvailable");
                    openChannel("onAntNewChannelsAvailable");
                } catch (ChannelNotAvailableException e) {
                    logger4.error(
                            "onAntNewChannelsAvailable", "ChannelNotAvailableException", e);
                } catch (AntCommandFailedException e) {
                    logger4.error("onAntNewChannelsAvailable", describeFailure(e));
                    releaseChannel("onAntNewChannelsAvailable");
                }
            }
        }
    }

    @Override // from ChannelManagerBase
    protected final Logger getLogger() {
        return logger4;
    }

    /**
     * A value of 0 stays 0 and 10 wraps to 0. Other values go up by 3, capped at 10, so 1→4→7→10
     * and 8 gives 11, which is capped to 10. The open channel keeps its old threshold, and the new
     * value only takes effect on the next configureChannel, either in start or on a reopen after
     * CHANNEL_CLOSED.
     */
    final int increaseSensitivity() {
        synchronized (state) {
            int prevSensitivity = state.sensitivity;
            if (state.sensitivity == 0) ; // no change
            else if (state.sensitivity == 10) {
                state.sensitivity = 0;
            } else {
                state.sensitivity += 3;
                state.sensitivity = Math.min(state.sensitivity, 10);
            }
            logger4.debug("increaseSensitivity", prevSensitivity, "to", state.sensitivity);
            return state.sensitivity;
        }
    }

    /**
     * A value of 0 wraps to 10 and 1 stays 1. Other values go down by 3, floored at 1, so 10→7→4→1
     * and 2 gives -1, which is floored to 1. As with increaseSensitivity, the change applies only
     * at the next configureChannel.
     */
    final int decreaseSensitivity() {
        synchronized (state) {
            int prevSensitivity = state.sensitivity;
            if (state.sensitivity == 0) {
                state.sensitivity = 10;
            } else if (state.sensitivity == 1) ; // no change
            else {
                state.sensitivity -= 3;
                state.sensitivity = Math.max(state.sensitivity, 1);
            }
            logger4.debug("decreaseSensitivity", prevSensitivity, "to", state.sensitivity);
            return state.sensitivity;
        }
    }

    @Override // from ChannelManagerBase
    protected final void onDataMessage(DataMessage dataMessage) {
        // Only extended data carries the channel ID and RSSI needed to identify a device.
        // configureChannel enables that output through LibConfig.
        if (!dataMessage.hasExtendedData()) return;

        ExtendedData extendedData = dataMessage.getExtendedData();
        if (extendedData == null) return;

        Rssi rssi = getRssi(dataMessage);
        if (rssi == null) {
            logger4.warn("onAntReceiveDataMessage", "extractRssiFromDataMessage FAILED");
            return;
        }

        ChannelId channelId = extendedData.getChannelId();
        if (channelId == null) {
            logger4.warn("onAntReceiveDataMessage", "getChannelId FAILED");
            return;
        }
        int deviceTypeCode = channelId.getDeviceType();
        synchronized (state) {
            // The lookup is keyed by this channel's protocol as well as the code, so the same
            // device type code can resolve differently on the ANT+ and Shimano networks.
            SensorType type = SensorType.fromTypeCode(channelConfig.protocol, deviceTypeCode);
            if (type == null) {
                logger4.warn("onAntReceiveDataMessage", "unsupported deviceType",
                        deviceTypeCode, channelId, rssi);
                return;
            }
            int deviceNumber = channelId.getDeviceNumber();
            int transmissionType = channelId.getTransmissionType();
            String info = type + ":" + deviceNumber;
            // Set.add returns true only the first time this exact ChannelId (device type, number
            // and transmission type) is seen. So onDeviceFound fires once per device until stop
            // clears the set, while RSSI is reported for every message.
            if (state.foundDevices.add(channelId)) {
                logger4.info("onAntReceiveDataMessage", "device found", info);
                listener.onDeviceFound(type, deviceNumber, transmissionType);
            }
            Rssi.RssiMeasurementType rssiType = rssi.getMeasurementType();
            // RSSI of any measurement type other than dBm is dropped without a callback.
            if (Rssi.RssiMeasurementType.DBM == rssiType) {
                int rssiValue = rssi.getRssiValue();
                logger4.verbose("onAntReceiveDataMessage", "rssi found", info, rssiValue);
                listener.onRssiFound(type, deviceNumber, transmissionType, rssiValue);
            }
        }
    }

    @Override // from ChannelManagerBase
    protected final void onBackgroundScanStateChange2(BackgroundScanState scanState) {
        // Only resumes an open that openChannel deferred because the background scan was in use.
        // The event is ignored unless discovery is started, an open is waiting, and the scan is no
        // longer in progress.
        String context =
                "onAntBackgroundScanStateChange (" + describeScanState(scanState) + ")";
        synchronized (state) {
            if (!state.started) {
                logger4.error(context, "not started, ignore");
                return;
            }
            if (!state.waitingForScan) {
                logger4.verbose(context, "not waiting for background scan event, ignore");
                return;
            }
            if (scanState.isInProgress()) {
                logger4.verbose(context, "background scan in progress, ignore");
                return;
            }
            logger4.debug(context);
            // Cleared before the retry, because openChannel sets it again if the scan is still in
            // use, so the next state change retries once more.
            state.waitingForScan = false;
            try {
                openChannel(context);
            } catch (AntCommandFailedException e) {
                logger4.error(context, describeFailure(e));
                releaseChannel(context);
                return;
            }
        }
    }

    @Override // from ChannelManagerBase
    protected final void onEventCode(EventCode eventCode) {
        logger4.verbose("onAntReceiveChannelEventMessage", eventCode);
        switch (eventCode) {
            case CHANNEL_CLOSED:
                synchronized (state) {
                    // A pending release request is handled before the started check, so it wins
                    // over restarting the search.
                    if (state.releaseRequested) {
                        logger4.info("onAntReceiveChannelEventMessage CHANNEL_CLOSED",
                                "releaseChannel found");
                        state.releaseRequested = false;
                        releaseChannel("onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                        break;
                    }
                    if (state.started) {
                        logger4.info("onAntReceiveChannelEventMessage CHANNEL_CLOSED",
                                "isStarted found, keep searching");
                        try {
                            // While started, a closed channel is reconfigured, which also picks up
                            // the current sensitivity, and reopened so the search continues. stop
                            // clears started before releasing, so the close it causes takes the
                            // else branch instead.
                            configureChannel(channelConfig,
                                    "onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                            openChannel("onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                        } catch (AntCommandFailedException e) {
                            logger4.error("onAntReceiveChannelEventMessage CHANNEL_CLOSED",
                                    describeFailure(e));
                            releaseChannel("onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                        }
                    } // else channel closed, not searching
                    else {
                        logger4.info("onAntReceiveChannelEventMessage CHANNEL_CLOSED",
                                "channel closed, not searching");
                    }
                }
                break;
            default:
                logger4.verbose("processReceivedMessage ignore channel event", eventCode);
                break;
        }
    }

    @Override // from ChannelManagerBase
    protected final void onChannelDeath2() {
        synchronized (state) {
            // The dead channel is dropped without calling release. A later releaseChannel then
            // finds null and returns, and onNewChannelsAvailable can acquire a fresh channel.
            state.channel = null;
        }
    }

    //--------------------------------------------------------------------------------------------
    // private impl
    //--------------------------------------------------------------------------------------------

    private void openChannel(String context) throws AntCommandFailedException {
        // Does nothing when no channel is held or it is already searching or tracking. A
        // RemoteException releases the channel and returns normally. BACKGROUND_SCAN_IN_USE also
        // returns normally, setting waitingForScan so onBackgroundScanStateChange2 retries. Any
        // other command failure is rethrown, and every caller then calls releaseChannel.
        context += " openChannel";
        synchronized (state) {
            if (state.channel == null) {
                logger4.info(context, "no channel");
            } else if (state.channel.isSearchingOrTracking()) {
                logger4.info(context, "already open");
            } else {
                logger4.info(context);
                try {
                    state.channel.open(0, 0, 0);
                } catch (RemoteException e) {
                    logger4.error(context, "RemoteException", e);
                    e.printStackTrace();
                    releaseChannel(context);
                } catch (AntCommandFailedException e) {
                    logger4.error(context, describeFailure(e));
                    AntCommandFailureReason reason = e.getFailureReason();
                    assert reason != null;
                    switch (reason) {
                        case BACKGROUND_SCAN_IN_USE:
                            logger4.warn(context, "wait for background scan state to change");
                            state.waitingForScan = true;
                            break;
                        default:
                            throw e;
                    }
                }
            }
        }
    }

    private void acquireChannel(ChannelConfig channelConfig, String context)
            throws ChannelNotAvailableException {
        // Returns at once if a channel is already held. Throws ChannelNotAvailableException when
        // the service returns no channel or assignment fails. On a RemoteException or command
        // failure, the channel is released before the exception is thrown.
        context += " acquireChannel";
        synchronized (state) {
            if (state.channel != null) {
                logger4.info(context, "already acquired");
                return;
            }

            Capabilities capabilities = new Capabilities();
            // Background scanning is requested here because the assignment below enables it on the
            // channel.
            capabilities.supportBackgroundScanning(true);

            logger4.info(context, channelConfig.protocol);

            state.channel =
                    AntServiceManager.acquireChannel(listener.getContext(), channelConfig.protocol,
                            capabilities);
            if (state.channel == null) {
                logger4.error(context, "acquireRawChannel FAILED");
                throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN,
                        "Acquire failed");
            }

            try {
                AntChannel channel = state.channel.channel;
                // The handlers are attached before assign, so adapter and channel events raised
                // from assignment onward reach the base class.
                channel.setAdapterEventHandler(adapterEventHandler);
                channel.setChannelEventHandler(channelEventHandler);

                ExtendedAssignment extendedAssignment = new ExtendedAssignment();
                extendedAssignment.enableBackgroundScanning();
                try {
                    channel.assign(channelConfig.channelType, extendedAssignment);
                } catch (UnsupportedFeatureException e) {
                    logger4.error(context, "UnsupportedFeatureException", e);
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN,
                            "Unexpected UnsupportedFeatureException");
                }
            } catch (RemoteException e) {
                logger4.error(context, "RemoteException", e);
                releaseChannel(context);
                throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN,
                        "ANT Service error");
            } catch (AntCommandFailedException e) {
                logger4.error(context, describeFailure(e));
                releaseChannel(context);
                throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN,
                        "Assign failed");
            }
        }
    }

    private void configureChannel(ChannelConfig channelConfig, String context) {
        // Does nothing when no channel is held. The proximity threshold is read from
        // state.sensitivity at this point. A RemoteException releases the channel without
        // throwing, so the caller's following openChannel finds no channel and only logs.
        context += " configureChannel";
        synchronized (state) {
            if (state.channel == null) {
                logger4.error(context, "no channel");
                return;
            }

            try {
                AntChannel channel = state.channel.channel;
                channel.disableEventBuffer();
                channel.setRfFrequency(channelConfig.radioFrequency);
                channel.setPeriod(channelConfig.channelPeriod);
                channel.setProximityThreshold(state.sensitivity);

                LibConfig libConfig = new LibConfig();
                // Channel ID and RSSI output are what give onDataMessage its extended data. They
                // are set adapter-wide, not just on this channel.
                libConfig.setEnableChannelIdOutput(true);
                libConfig.setEnableRssiOutput(true);
                channel.setAdapterWideLibConfig(libConfig);
            } catch (RemoteException e) {
                logger4.error(context, "RemoteException", e);
                e.printStackTrace();
                releaseChannel(context);
            }
        }
    }

    private void releaseChannel(String context) {
        context += " releaseChannel";
        synchronized (state) {
            // waitingForScan is cleared even when no channel is held, so a stale wait cannot
            // trigger an open after a release.
            state.waitingForScan = false;
            if (state.channel == null) {
                /*
                 * onChannelDeath2 may already have cleared the channel.
                 */
                logger4.verbose(context, "already released");
                return;
            }
            logger4.debug(context);
            state.channel.release();
            state.channel = null;
        }
    }

    final boolean start() {
        // Returns true if already started. Returns false without touching state if ANT support is
        // not SUPPORTED. started and the provider receiver are set before acquiring, so when
        // acquisition fails and false is returned, discovery stays started, onNewChannelsAvailable
        // can still acquire later, and stop is still needed.
        long startTime = Duration.monotonicMillis();
        synchronized (state) {
            if (state.started) {
                logger4.error("start", "already started");
                return true;
            }
            AntSupportStatus status = AntServiceChecker.checkStatus(listener.getContext());
            if (status != AntSupportStatus.SUPPORTED) {
                logger4.error("start", "not supported", status);
                return false;
            }
            logger4.debug("start");
            state.started = true;
            channelProviderReceiver.start(listener.getContext());
            boolean rc = true;
            try {
                acquireChannel(channelConfig, "start");
                configureChannel(channelConfig, "start");
                openChannel("start");
            } catch (ChannelNotAvailableException e) {
                logger4.error("start", "ChannelNotAvailableException", e);
                rc = false;
            } catch (AntCommandFailedException e) {
                logger4.error("start", describeFailure(e));
                releaseChannel("start");
                rc = false;
            }
            logger4.debugIf(rc, "start", "took", (Duration.monotonicMillis() - startTime), "ms");
            return rc;
        }
    }

    final void stop() {
        synchronized (state) {
            if (!state.started) {
                logger4.debug("stop already stopped");
                return;
            }
            logger4.debug("stop");
            // started is cleared before releasing, so the CHANNEL_CLOSED that follows is not taken
            // as a reason to reopen.
            state.started = false;
            channelProviderReceiver.stop();
            releaseChannel("stop");
            /*
             * Allow devices to be 'found' again after a restart.
             */
            state.foundDevices.clear();
            // A null token removes every pending callback and message posted to logger.
            logger.removeCallbacksAndMessages(null);
        }
    }
}
