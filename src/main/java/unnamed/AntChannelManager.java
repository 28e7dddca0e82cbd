/*
 * Drives a single ANT channel for one sensor. start() acquires, assigns, configures and opens the
 * channel, stop() releases it, and a CHANNEL_CLOSED event reopens it while the manager is started.
 * Incoming data messages mark the device as tracking and go to the listener, followed by the RSSI
 * when one is present. Shared mutable state lives in the single channelState object, which is also
 * the monitor for the synchronized blocks. Device-state notifications and acknowledged sends run
 * later on the main looper through mainHandler. Only one acknowledged send may be outstanding at a
 * time, tracked by channelState.ackCallback until a transfer event, a failure or a release
 * resolves it.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;

import java.util.Arrays;

/**
 * Manages the ANT channel of a single device: sends and receives raw ANT messages.
 */
public final class AntChannelManager extends ChannelManagerBase {

    /**
     * Holds the channel handle, the lifecycle flags, the last stored device state and the pending
     * ack callback. It also serves as the lock, and because Java monitors are reentrant, nested
     * calls such as openChannel calling releaseChannel under the same lock do not deadlock.
     */
    private final ChannelState2 channelState = new ChannelState2();
    private final ChannelListener listener;
    private final SensorConnectionParams device;
    private final Logger logger;
    /**
     * Bound to the main looper, so listener.onDeviceState and the body of sendAcknowledgedData
     * always run on the main thread, whichever thread posted them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The logger tag is built from device.getName() here, so device must be non-null when the
     * manager is constructed.
     */
    public AntChannelManager(ChannelConfig channelType, SensorConnectionParams device, ChannelListener listener) {
        super(channelType);
        this.listener = listener;
        this.device = device;
        this.logger = new Logger("ANTChannelManagerDevice-" + device.getName());
    }

    /**
     * Retries only when start() has run but no channel is held, for example after the first
     * acquisition failed or after onChannelDeath2 cleared the handle. The order acquire,
     * configure, open matters because configure and open do nothing when no channel is held. A
     * ChannelNotAvailableException leaves channel null, so a later call can try again. A command
     * failure releases the channel, which reports CLOSED.
     */
    @Override
    protected final void onNewChannelsAvailable() {
        synchronized (channelState) {
            if (channelState.started && channelState.channel == null) {
                try {
                    acquireChannel(channelConfig, "onAntNewChannelsAvailable");
                    configureChannel(channelConfig, "onAntNewChannelsAvailable");
                    openChannel("onAntNewChannelsAvailable");

                } catch (ChannelNotAvailableException e) {
                    logger.error("onAntNewChannelsAvailable", "ChannelNotAvailableException", e);

                } catch (AntCommandFailedException e) {
                    logger.error("onAntNewChannelsAvailable", describeFailure(e));
                    releaseChannel("onAntNewChannelsAvailable");
                }
            }
        }
    }

    /**
     * Calls the listener on the thread that delivered the message, not through mainHandler.
     * Repeated messages post nothing new because setDeviceState returns early when the state is
     * already TRACKING.
     */
    @Override
    protected final void onDataMessage(final DataMessage message) {
        byte[] payload = message.getPayload();
        // Checked only when JVM assertions are enabled; otherwise a null payload goes on to
        // AntDataPayload.
        assert payload != null;

        setDeviceState(DeviceState.TRACKING, "onAntReceiveDataMessage");

        listener.onMessage(new AntDataPayload(payload));

        // RSSI is forwarded only when getRssi yields a non-null value, and always after the
        // payload.
        Rssi rssi = getRssi(message);
        if (rssi != null) {
            listener.onRssi(rssi);
        }
    }

    /**
     * Returns before logging or posting when the state is unchanged, so each distinct transition
     * is posted once. The field is updated under the lock at once, so getDeviceState can be ahead
     * of what the listener has seen. The item prefix is joined without a space: a caller of "
     * start" gives " startsetDeviceState".
     */
    private void setDeviceState(final DeviceState deviceState, String item) {
        final String caller = item + "setDeviceState";

        synchronized (channelState) {
            if (channelState.deviceState == deviceState) { return; }
            logger.info(caller, channelState.deviceState, "to", deviceState);

            channelState.deviceState = deviceState;
            logger.verbose(">> HANDLER post in setDeviceState");
            // The runnable captures the deviceState parameter, not the field, so each queued
            // notification reports the state that was set when it was posted. After the listener
            // is told, the blocked flag is recomputed, because entering or leaving TRACKING
            // changes whether an acknowledged send could proceed.
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    logger.verbose("<< HANDLER run in setDeviceState");
                    listener.onDeviceState(deviceState);

                    notifyAcknowledgedMessageBlocked(caller);
                }
            });
        }
    }

    @Override
    protected final Logger getLogger() {
        return logger;
    }

    /**
     * A background scan or burst state change can alter whether an acknowledged send would be
     * blocked, so both hooks only recompute and report the blocked flag.
     */
    @Override
    protected final void onBackgroundScanStateChange2(BackgroundScanState backgroundScanState) {
        notifyAcknowledgedMessageBlocked("onAntBackgroundScanStateChange");
    }

    @Override
    protected final void onBurstStateChange2() {
        notifyAcknowledgedMessageBlocked("onAntAdapterBurstStateChange");
    }

    @Override
    protected final void onEventCode(EventCode eventCode) {
        logger.verbose("onAntReceiveChannelEventMessage", eventCode);
        switch (eventCode) {
            // Three outcomes apply. A pending close (closing true) is finished by releasing the
            // channel. If the manager is still started, the same channel is reconfigured and
            // reopened so that it keeps searching. Otherwise only CLOSED is reported.
            case CHANNEL_CLOSED:
                synchronized (channelState) {
                    if (channelState.closing) {
                        channelState.closing = false;
                        releaseChannel("onAntReceiveChannelEventMessage");

                    } else if (channelState.started) {
                        try {
                            configureChannel(channelConfig, "onAntReceiveChannelEventMessage");
                            openChannel("onAntReceiveChannelEventMessage");
                        } catch (AntCommandFailedException e) {
                            logger.error("onAntReceiveChannelEventMessage",
                                    describeFailure(e));
                            releaseChannel("onAntReceiveChannelEventMessage");
                        }

                    } else {
                        setDeviceState(DeviceState.CLOSED, "onAntReceiveChannelEventMessage");
                    }
                }
                break;
            // The channel lost the device and went back to searching, so SEARCHING is reported;
            // the next data message switches the state back to TRACKING.
            case RX_FAIL_GO_TO_SEARCH:
                setDeviceState(DeviceState.SEARCHING, "onAntReceiveChannelEventMessage");
                break;
            // Resolves the outstanding acknowledged send as SUCCESS and clears it. Without
            // clearing it, every later sendAcknowledgedData call would be refused with
            // FAIL_EXISTING_ACK_PENDING.
            case TRANSFER_TX_COMPLETED:
                if (channelState.ackCallback != null) {
                    channelState.ackCallback.onResult(AckResult.SUCCESS);
                    channelState.ackCallback = null;
                } else {
                    logger.error("onAntReceiveChannelEventMessage", "Burst Transfer finished, but bursting not handled");
                }
                break;

            // The device did not acknowledge the message. This maps to FAIL_NO_ACK, the same
            // result as a TRANSFER_FAILED command failure in sendAcknowledgedData.
            case TRANSFER_TX_FAILED:
                if (channelState.ackCallback != null) {
                    channelState.ackCallback.onResult(AckResult.FAIL_NO_ACK);
                    channelState.ackCallback = null;
                } else {
                    logger.error("onAntReceiveChannelEventMessage", "Burst Transfer finished, but bursting not handled");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Drops the handle without calling release, then fails any pending ack with
     * FAIL_NOT_CONNECTED. It reports SEARCHING rather than CLOSED; because channel is now null, a
     * later onNewChannelsAvailable acquires a fresh channel while started is still true.
     */
    @Override
    protected final void onChannelDeath2() {
        logger.debug("onAntChannelDeath");
        synchronized (channelState) {
            channelState.channel = null;
            finishAck(AckResult.FAIL_NOT_CONNECTED);

            setDeviceState(DeviceState.SEARCHING, "onAntChannelDeath");
        }
    }

    /**
     * Does nothing when no channel is held or the channel is already searching or tracking, so it
     * can be called repeatedly. The device type comes from the channel config, while the device
     * number and transmission type come from the sensor parameters. Failures are caught here and
     * release the channel, which reports CLOSED and fails any pending ack; nothing is thrown to
     * the caller.
     */
    private void openChannel(String caller2) {
        String caller = caller2 + " openChannel";

        synchronized (channelState) {
            if (channelState.channel == null) {
                logger.info(caller, "no channel");

            } else if (channelState.channel.isSearchingOrTracking()) {
                logger.info(caller, "already open");

            } else {
                logger.info(caller, "open");

                try {
                    int deviceNumber = device.deviceNumber;
                    int deviceType = channelConfig.deviceType;
                    int transmissionType = device.transmissionType;
                    channelState.channel.open(deviceType, deviceNumber, transmissionType);

                    setDeviceState(DeviceState.SEARCHING, caller);

                } catch (RemoteException e) {
                    logger.error(caller, "RemoteException", e);
                    e.printStackTrace();

                    releaseChannel(caller);

                } catch (AntCommandFailedException e) {
                    logger.error(caller, describeFailure(e));
                    releaseChannel(caller);
                }
            }
        }
    }

    /**
     * Keeps an existing channel untouched. Otherwise it obtains one for the configured protocol
     * and turns a null result into ChannelNotAvailableException. The event handlers are installed
     * before assign. A remote or command failure during that setup releases the half-built channel
     * and is rethrown as ChannelNotAvailableException.
     */
    private void acquireChannel(ChannelConfig channelType, String caller2)
            throws ChannelNotAvailableException, AntCommandFailedException {
        final String caller = caller2 + " acquireChannel";

        synchronized (channelState) {
            if (channelState.channel != null) {
                logger.verbose(caller, "already acquired");

            } else {
                channelState.channel = AntServiceManager.acquireChannel(listener.getContext(), channelType.protocol, null);
                if (channelState.channel == null) {
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "acquireChannel FAILED");
                }

                try {
                    AntChannel channel = channelState.channel.channel;
                    channel.setAdapterEventHandler(adapterEventHandler);
                    channel.setChannelEventHandler(channelEventHandler);
                    channel.assign(channelType.channelType);

                } catch (RemoteException e) {
                    logger.error(caller, "RemoteException", e);
                    e.printStackTrace();
                    releaseChannel(caller);
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "RemoteException");

                } catch (AntCommandFailedException e) {
                    logger.error(caller, describeFailure(e));
                    releaseChannel(caller);
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "AntCommandFailedException");
                }
            }
        }
    }

    /**
     * Uses the frequency and period from the config and a ten-second low-priority search timeout.
     * It enables RSSI output adapter-wide so that received data messages can carry RSSI for
     * onDataMessage. AntCommandFailedException propagates to the caller, which releases the
     * channel. A RemoteException releases the channel here and returns normally, so the following
     * openChannel finds no channel and only logs.
     */
    private void configureChannel(ChannelConfig channelType, String caller2) throws AntCommandFailedException {
        String caller = caller2 + " configureChannel";

        synchronized (channelState) {
            if (channelState.channel == null) {
                logger.verbose(caller, "no channel");

            } else {
                logger.verbose(caller);

                try {
                    AntChannel channel = channelState.channel.channel;
                    channel.disableEventBuffer();
                    channel.setRfFrequency(channelType.radioFrequency);
                    channel.setPeriod(channelType.channelPeriod);
                    channel.setSearchTimeout(LowPrioritySearchTimeout.TEN_SECONDS);

                    LibConfig libConfig = new LibConfig();
                    libConfig.setEnableRssiOutput(true);
                    channel.setAdapterWideLibConfig(libConfig);

                } catch (RemoteException e) {
                    logger.error(caller, "RemoteException", e);
                    e.printStackTrace();
                    releaseChannel(caller);
                }
            }
        }
    }

    /**
     * Whether or not a channel was held, this ends with CLOSED stored and any pending ack failed
     * with FAIL_NOT_CONNECTED. A second call only re-reports CLOSED, which setDeviceState
     * suppresses as unchanged.
     */
    private void releaseChannel(String caller2) {
        String caller = caller2 + " releaseChannel";

        synchronized (channelState) {
            if (channelState.channel == null) {
                logger.debug(caller, "already released");
                setDeviceState(DeviceState.CLOSED, caller);

            } else {
                logger.debug(caller);
                channelState.channel.release();
                channelState.channel = null;

                setDeviceState(DeviceState.CLOSED, caller);
            }
            finishAck(AckResult.FAIL_NOT_CONNECTED);
        }
    }

    /**
     * Clears the field before invoking the callback, so a callback that re-enters this object
     * already sees no send pending. The callback runs while channelState is locked.
     */
    private void finishAck(AckResult result) {
        synchronized (channelState) {
            AckCallback pending = channelState.ackCallback;
            channelState.ackCallback = null;
            if (pending != null) {
                pending.onResult(result);
            }
        }
    }

    /**
     * Returns true at once if already started, without checking the channel. Returns false without
     * marking the manager started when the ANT service is not supported. On every other path the
     * manager ends up started even if acquisition fails, so false then means only that the first
     * attempt failed; onNewChannelsAvailable can still retry. The timing is logged only on
     * success.
     */
    public final boolean start() {
        final String caller = " start";

        final long startTime = Duration.monotonicMillis();

        synchronized (channelState) {
            if (channelState.started) {
                logger.debug(caller, "already running");
                return true;

            } else if (AntServiceChecker.checkStatus(listener.getContext()) != AntServiceChecker.AntSupportStatus.SUPPORTED) {
                logger.warn(caller, "ANT not supported");
                return false;

            } else {
                boolean ok = true;
                logger.debug(caller);
                channelState.started = true;

                // Reported before acquisition, so the listener sees SEARCHING first, and then
                // CLOSED if a failure releases the channel.
                setDeviceState(DeviceState.SEARCHING, caller);

                channelProviderReceiver.start(listener.getContext());
                try {
                    acquireChannel(channelConfig, caller);
                    configureChannel(channelConfig, caller);
                    openChannel(caller);

                } catch (ChannelNotAvailableException e) {
                    logger.debug(caller, "ChannelNotAvailableException", e);
                    e.printStackTrace();

                    ok = false;

                } catch (AntCommandFailedException e) {
                    logger.error(caller, describeFailure(e));
                    releaseChannel(caller);
                    ok = false;
                }

                logger.debugIf(ok, caller, "took", (Duration.monotonicMillis() - startTime), "ms");

                return ok;
            }
        }
    }

    /**
     * Clears started first so that the CHANNEL_CLOSED handling does not reopen the channel.
     * removeCallbacksAndMessages(null) affects only this handler. It discards every runnable still
     * queued there, including the CLOSED notification just posted by releaseChannel and any
     * acknowledged-send requests that have not yet run.
     */
    public final void stop() {
        final String caller = "stop";

        synchronized (channelState) {
            if (!channelState.started) {
                logger.debug(caller, "already stopped");

            } else {
                channelState.started = false;
                logger.debug(caller);
                channelProviderReceiver.stop();

                releaseChannel(caller);

                mainHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Returns the stored state, which may already differ from the last state delivered to the
     * listener.
     */
    public final DeviceState getDeviceState() {
        synchronized (channelState) {
            return channelState.deviceState;
        }
    }

    /**
     * Returns false when no channel is held, or when the remote call fails; in that case the
     * channel is also released.
     */
    public final boolean setBroadcastData(byte[] data) {
        final String caller = "setBroadcast";
        synchronized (channelState) {
            if (channelState.channel == null) {
                logger.error(caller, "no channel");
                return false;

            } else {
                logger.verbose(caller, Arrays.toString(data));
                try {
                    channelState.channel.channel.setBroadcastData(data);
                    return true;

                } catch (RemoteException e) {
                    logger.error(caller, "RemoteException", e);
                    e.printStackTrace();
                    releaseChannel(caller);
                    return false;
                }
            }
        }
    }

    /**
     * Returns immediately; the request is evaluated later on the main thread under the lock. An
     * accepted send is resolved later by a transfer event, a release or a channel death. A refused
     * one is answered inside the runnable.
     */
    public final void sendAcknowledgedData(final AntDataPayload payload, final AckCallback callback) {
        logger.verbose("sendAcknowledgedData", payload);

        mainHandler.post(new Runnable() {
            @Override public void run() {
                final String caller = "sendAcknowledgedData";
                final String called = caller + " processSendAcknowledgedData";
                synchronized (channelState) {
                    logger.verbose(called, payload);

                    if (channelState.ackCallback != null) {
                        // The pending acknowledgement stays; the new request is refused
                        if (callback != null) {
                            callback.onResult(AckResult.FAIL_EXISTING_ACK_PENDING);
                        }

                    } else {
                        // Stores a no-op callback when none was given, so a non-null ackCallback
                        // still marks a send as outstanding and the branches below can call
                        // onResult without null checks.
                        channelState.ackCallback = callback != null ? callback : new AckCallback() {
                            @Override public void onResult(AckResult result) { }
                        };

                        if (channelState.channel == null) {
                            logger.error(called, "no channel");
                            channelState.ackCallback.onResult(AckResult.FAIL_NOT_CONNECTED);
                            channelState.ackCallback = null;

                        } else if (!channelState.channel.isTracking()) {
                            logger.error(called, "not tracking");
                            channelState.ackCallback.onResult(AckResult.FAIL_NOT_CONNECTED);
                            channelState.ackCallback = null;

                        } else {
                            try {
                                // A burst transmission already in progress refuses the send with
                                // FAIL_BLOCKED instead of queuing it.
                                if (channelState.channel.channel.getBurstState().isTransmitInProgress()) {
                                    channelState.ackCallback.onResult(AckResult.FAIL_BLOCKED);
                                    channelState.ackCallback = null;

                                } else {
                                    // On success the callback stays pending, and onEventCode
                                    // resolves it on TRANSFER_TX_COMPLETED or TRANSFER_TX_FAILED.
                                    channelState.channel.channel.startSendAcknowledgedData(payload.getPayload());
                                }

                            } catch (RemoteException e) {
                                // releaseChannel already fails the pending ack, so the finishAck
                                // that follows finds ackCallback null and does nothing.
                                logger.error(called, "RemoteException", e);
                                e.printStackTrace();
                                releaseChannel(called);
                                finishAck(AckResult.FAIL_NOT_CONNECTED);

                            } catch (final AntCommandFailedException e) {
                                logger.error(called, describeFailure(e));

                                // Mapping null to UNKNOWN keeps the switch below from throwing
                                // NullPointerException, which a switch on a null enum does.
                                AntCommandFailureReason failureReason = e.getFailureReason();
                                if (failureReason == null) {
                                    failureReason = AntCommandFailureReason.UNKNOWN;
                                }

                                // Some reasons leave the channel in place and resolve only the
                                // callback: CANCELLED, BACKGROUND_SCAN_IN_USE, CHANNEL_RELEASING,
                                // TRANSFER_IN_PROGRESS and TRANSFER_FAILED. IO_ERROR and UNKNOWN
                                // also release the channel.
                                switch (failureReason) {
                                    case CANCELLED:
                                        channelState.ackCallback.onResult(AckResult.CANCELLED);
                                        channelState.ackCallback = null;
                                        break;

                                    case BACKGROUND_SCAN_IN_USE:
                                    case CHANNEL_RELEASING:
                                        channelState.ackCallback.onResult(AckResult.FAIL_NOT_CONNECTED);
                                        channelState.ackCallback = null;
                                        break;

                                    case IO_ERROR:
                                        releaseChannel(called);
                                        finishAck(AckResult.FAIL_NOT_CONNECTED);
                                        break;

                                    // A missing response message or code counts as UNKNOWN, which
                                    // releases the channel. Codes for a malformed request release
                                    // the channel and then throw AssertionError out of the
                                    // runnable on the main thread. Other codes keep the channel.
                                    // Every non-throwing path ends in finishAck, which is a no-op
                                    // when a release has already failed the ack.
                                    case CHANNEL_RESPONSE:
                                        ChannelResponseMessage channelResponseMessage = e.getResponseMessage();
                                        ResponseCode responseCode = ResponseCode.UNKNOWN;
                                        if (channelResponseMessage != null) {
                                            responseCode = channelResponseMessage.getResponseCode();
                                            if (responseCode == null) {
                                                responseCode = ResponseCode.UNKNOWN;
                                            }
                                        }
                                        switch (responseCode) {
                                            case INVALID_PARAMETER_PROVIDED:
                                            case INVALID_LIST_ID:
                                            case MESSAGE_SIZE_EXCEEDS_LIMIT:
                                            case INVALID_MESSAGE:
                                            case CHANNEL_ID_NOT_SET:
                                                releaseChannel(called);
                                                throw new AssertionError("Bad message " + e.getFailureReason());

                                            case RESPONSE_NO_ERROR:
                                                throw new AssertionError("AntCommandFailedException but RESPONSE_NO_ERROR");

                                            case UNKNOWN:
                                                releaseChannel(called);
                                                break;

                                            default:
                                                break;
                                        }
                                        finishAck(AckResult.FAIL_NOT_CONNECTED);
                                        break;

                                    case INVALID_REQUEST:
                                        releaseChannel(called);
                                        // The release runs before the throw, so the pending ack
                                        // has already been failed with FAIL_NOT_CONNECTED when the
                                        // AssertionError propagates.
                                        throw new AssertionError(e.getFailureReason());

                                    // The same result as the burst pre-check above, for a transfer
                                    // that began between that check and the command.
                                    case TRANSFER_IN_PROGRESS:
                                        channelState.ackCallback.onResult(AckResult.FAIL_BLOCKED);
                                        channelState.ackCallback = null;
                                        break;

                                    case TRANSFER_FAILED:
                                        channelState.ackCallback.onResult(AckResult.FAIL_NO_ACK);
                                        channelState.ackCallback = null;
                                        break;

                                    case UNKNOWN:
                                        releaseChannel(called);
                                        finishAck(AckResult.FAIL_NOT_CONNECTED);
                                        break;

                                    // Reasons not listed keep ackCallback set, so later sends are
                                    // refused with FAIL_EXISTING_ACK_PENDING until a transfer
                                    // event, a release or a channel death clears it.
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports blocked as true when no channel is held, when the channel is not tracking, or when a
     * burst transmit is in progress. A null burst state counts as not blocked. The value is sent
     * on every call, even if unchanged. A RemoteException releases the channel, which stores
     * CLOSED and posts a notification whose runnable calls this method again and takes the
     * no-channel branch.
     */
    private void notifyAcknowledgedMessageBlocked(String caller2) {
        final String caller = caller2 + " notifyAcknowledgedMessageBlocked";

        synchronized (channelState) {
            if (channelState.channel == null) {
                logger.error(caller, "no channel");
                listener.onBlockedChanged(true);

            } else if (!channelState.channel.isTracking()) {
                logger.verbose(caller, "not tracking");
                listener.onBlockedChanged(true);

            } else {
                try {
                    BurstState burstState = channelState.channel.channel.getBurstState();
                    boolean blocked = (burstState != null && burstState.isTransmitInProgress());

                    logger.verbose(caller, "blocked=" + blocked, "burstState=" + burstState);
                    listener.onBlockedChanged(blocked);

                } catch (RemoteException e) {
                    logger.error(caller, "RemoteException", e);
                    e.printStackTrace();
                    releaseChannel(caller);

                    listener.onBlockedChanged(true);
                }
            }
        }
    }

    /**
     * May be invoked while channelState is locked, from finishAck or from within
     * sendAcknowledgedData. Transfer events invoke it from onEventCode without taking the lock.
     */
    public interface AckCallback {
        void onResult(AckResult result);
    }

    /**
     * SUCCESS and FAIL_NO_ACK come from the transfer outcome. FAIL_NOT_CONNECTED covers no
     * channel, a channel that is not tracking, a release and channel death.
     * FAIL_EXISTING_ACK_PENDING refuses a second send, FAIL_BLOCKED reflects a burst in progress,
     * and CANCELLED reflects a cancelled command.
     */
    public enum AckResult {
        SUCCESS,
        FAIL_NO_ACK,
        FAIL_NOT_CONNECTED,
        FAIL_EXISTING_ACK_PENDING,
        FAIL_BLOCKED,
        CANCELLED
    }

    /**
     * channel is null when no channel is held. started follows start and stop. When closing is
     * set, the next CHANNEL_CLOSED releases instead of reopening. A non-null ackCallback means a
     * send is outstanding. deviceState starts at CLOSED, so the first SEARCHING set by start is a
     * real change and is posted.
     */
    final class ChannelState2 {
        AntChannelWrapper channel;
        boolean started;
        boolean closing;
        DeviceState deviceState;
        AckCallback ackCallback;

        ChannelState2() {
            started = false;
            closing = false;
            deviceState = DeviceState.CLOSED;
            ackCallback = null;
        }
    }

    /**
     * onMessage and onRssi run on the thread that delivers data messages, while onDeviceState
     * always runs on the main thread. getContext supplies the context for the ANT support check,
     * the channel acquisition and the provider receiver.
     */
    public interface ChannelListener {
        void onMessage(AntDataPayload data);

        void onRssi(Rssi rssi);

        void onDeviceState(DeviceState deviceState);

        void onBlockedChanged(boolean blocked);

        Context getContext();
    }

}
