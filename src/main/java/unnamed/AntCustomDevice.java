/*
 * Provides an abstract ANT+ device access that drives its own AntChannelManager rather than
 * binding to a plugin service, so getServiceBindIntent returns null and the required version is 0.
 * Incoming data flows from the channel manager into the ackCallbacks listener, which sorts each
 * message by its first byte into ranges. Device-type-specific pages go to the subclass, the three
 * common pages it decodes go to the subscribed receivers, and other ranges reach empty hooks.
 * Acknowledged sends go out through sendAcknowledged, and their outcome returns through
 * ackCallback to onAckResult. The ReceiverSet is shared by the subscribe methods and the receive
 * paths under its own lock. Nothing arrives until start is called, and releaseAccess stops the
 * channel.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dsi.ant.message.Rssi;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class AntCustomDevice extends AntPlusCommonPcc
{
    /**
     * Handed to the channel manager through the listener's getContext.
     */
    private final Context context;

    /**
     * Every device state reported by the channel is forwarded here unchanged, on the calling
     * thread.
     */
    private final IDeviceStateChangeReceiver stateReceiver;

    /**
     * RSSI deliveries and subclass listener calls are posted here, and releaseAccess clears
     * whatever is still queued.
     */
    protected final LogHandler handler = new LogHandler("ANTCustomPcc");

    /**
     * Owns the ANT channel for both received data and acknowledged sends, and is the source of
     * getCurrentDeviceState.
     */
    final AntChannelManager ackChannel;


    /**
     * Subclass-facing result of an acknowledged send; the channel's FAIL_NOT_CONNECTED is folded
     * into FAIL_BLOCKED, so this enum has no separate not-connected value.
     */
    public enum AckResult
    {
        SUCCESS,
        FAIL_NO_ACK,
        FAIL_BLOCKED,
        FAIL_EXISTING_ACK_PENDING,
        CANCELLED
    }

    /**
     * Holds one slot per event type, and subscribing again replaces the slot. A null slot means
     * the event is dropped, and each read or write of the fields synchronizes on the set.
     */
    final class ReceiverSet
    {
        IRssiReceiver rssiReceiver = null;
        IBatteryStatusReceiver batteryReceiver = null;
        IManufacturerIdentificationReceiver manufacturerReceiver = null;
        IProductInformationReceiver productReceiver = null;
    }

    private final ReceiverSet receivers = new ReceiverSet();

    public AntCustomDevice(
            final Context context, final SensorConnectionParams connectionParams,
            final IDeviceStateChangeReceiver stateReceiver, final ChannelConfig channelConfig
            )
    {
        this.context = context;
        this.stateReceiver = stateReceiver;

        // ackCallbacks is already set here because field initializers run before the constructor
        // body.
        this.ackChannel = new AntChannelManager(channelConfig, connectionParams, ackCallbacks);
    }

    /**
     * Until this runs the channel is not started, so no messages, state changes or RSSI values
     * arrive.
     */
    public final void start() {
        getLogger().debug("start");
        this.ackChannel.start();
    }

    /**
     * Taken from the channel manager, since there is no plugin service connection to ask.
     */
    @Override
    public DeviceState getCurrentDeviceState()
    {
        return ackChannel.getDeviceState();
    }

    @Override
    public void releaseAccess()
    {
        getLogger().verbose("releaseAccess");
        // Stops the channel first so no new messages are posted while the queue is cleared.
        ackChannel.stop();
        // Drops pending posted runnables so queued RSSI or page callbacks do not reach listeners
        // after release.
        handler.removeCallbacksAndMessages(null);
    }

    public final void sendAcknowledged(final AntDataPayload payload)
    {
        getLogger().verbose("sendAcknowledgedData", payload);
        // Returns at once; the result arrives later through ackCallback and then onAckResult.
        ackChannel.sendAcknowledgedData(payload, ackCallback);
    }

    /**
     * Maps the channel's result onto AckResult: FAIL_NOT_CONNECTED becomes FAIL_BLOCKED, and any
     * value with no case is passed to Logger.fail and reported as CANCELLED. It runs on the
     * manager's callback thread, so overrides of onAckResult must post to the handler themselves.
     */
    final private AntChannelManager.AckCallback ackCallback = new AntChannelManager.AckCallback()
    {
        @Override
        public final void onResult(final AntChannelManager.AckResult result)
        {
            getLogger().verbose("onAcknowledgedDataResultReceived", result);
            final AckResult r;

            switch (result) {
                case SUCCESS:
                    r = AckResult.SUCCESS;
                    break;
                case FAIL_NO_ACK:
                    r = AckResult.FAIL_NO_ACK;
                    break;
                case FAIL_BLOCKED:
                case FAIL_NOT_CONNECTED:
                    r = AckResult.FAIL_BLOCKED;
                    break;
                case FAIL_EXISTING_ACK_PENDING:
                    r = AckResult.FAIL_EXISTING_ACK_PENDING;
                    break;
                case CANCELLED:
                    r = AckResult.CANCELLED;
                    break;
                default:
                    Logger.fail(result.name());
                    r = AckResult.CANCELLED;
            }

            onAckResult(r);
        }
    };


    /**
     * Reached for broadcast pages; it takes no arguments, so the page contents are not passed on.
     */
    protected static void onBroadcastFit()
    {

    }

    protected static void onManufacturerSpecific()
    {

    }

    /**
     * Default ignores the result; subclasses override it to forward the result to their listeners.
     */
    protected void onAckResult(final AckResult result)
    {

    }


    /**
     * Empty because no plugin service is bound, so no service events are expected.
     */
    @Override
    protected void handlePluginEvent(final Message msg)
    {
    }

    /**
     * The channel manager's callbacks: received messages, device state, RSSI and blocked-state
     * changes.
     */
    private final AntChannelManager.ChannelListener ackCallbacks = new AntChannelManager.ChannelListener()
    {
        @Override
        public final Context getContext()
        {
            return context;
        }

        @Override
        public final void onMessage(final AntDataPayload message)
        {
            // The first byte is the page number, and rangeOf decides which branch below handles
            // it.
            final PageRange pageRange = PageRange.rangeOf(message.getFirstByte());
            getLogger().verbose("onDataReceived", message, pageRange);

            switch (pageRange) {
                case DEVICE_TYPE_SPECIFIC:
                    handleDeviceTypeSpecific(message);
                    break;

                case COMMON:
                    final CommonDataPage page = CommonDataPage.getValueFromInt(message.getFirstByte());
                    // Common pages with no entry come back UNRECOGNIZED and are dropped below.
                    assert page != null;

                    // Raw page bytes, decoded only when a receiver for that page is subscribed.
                    final byte[] payload = message.getPayload();

                    switch (page) {
                        case BATTERY_STATUS:
                            // The lock is held while decoding and calling the receiver. A
                            // concurrent subscribe call waits until delivery ends, and the
                            // receiver runs on the channel thread rather than the handler.
                            synchronized (receivers) {
                                if (receivers.batteryReceiver != null) {
                                    final BatteryStatusPage bsp = new BatteryStatusPage(payload);
                                    // Like every delivery here, it passes an estimated time of 0
                                    // and an empty flag set; the voltage is wrapped in BigDecimal
                                    // and the time resolution is given in seconds.
                                    receivers.batteryReceiver.onNewBatteryStatus(
                                            0, EnumSet.noneOf(EventFlag.class),
                                            bsp.getCumulativeOperatingSeconds(), BigDecimal.valueOf(bsp.getBatteryVoltage()),
                                            bsp.batteryStatus, bsp.timeResolution.seconds,
                                            bsp.batteryCount, bsp.batteryIdentifier
                                    );
                                }
                            }
                            break;

                        case MANUFACTURER_IDENTIFICATION:
                            synchronized (receivers) {
                                if (receivers.manufacturerReceiver != null) {
                                    final ManufacturerInfoPage mip = new ManufacturerInfoPage(payload);

                                    receivers.manufacturerReceiver.onNewManufacturerIdentification(
                                            0, EnumSet.noneOf(EventFlag.class), mip.hardwareRevision,
                                            mip.manufacturerId, mip.modelNumber
                                    );
                                }
                            }
                            break;

                        case PRODUCT_INFORMATION:
                            synchronized (receivers) {
                                if (receivers.productReceiver != null) {
                                    final ProductInfoPage pip = new ProductInfoPage(payload);

                                    receivers.productReceiver.onNewProductInformation(
                                            0, EnumSet.noneOf(EventFlag.class), pip.mainRevision,
                                            pip.supplementalRevision, pip.serialNumber
                                    );
                                }
                            }
                            break;

                        // Other common pages, including UNRECOGNIZED ones, are dropped.
                        default:
                            // Ignored
                    }

                    break;

                case MANUFACTURER_SPECIFIC:
                    // Manufacturer-specific pages reach an empty hook and go no further.
                    onManufacturerSpecific();
                    break;

                case BROADCAST_FIT:
                    onBroadcastFit();
                    break;
            }
        }

        @Override
        public void onDeviceState(final DeviceState newDeviceState)
        {
            stateReceiver.onDeviceStateChange(newDeviceState);
        }

        @Override
        public void onRssi(final Rssi rssi)
        {
            // Only readings measured in dBm are delivered; other measurement types are dropped.
            if (rssi.getMeasurementType() == Rssi.RssiMeasurementType.DBM) {
                final int rssiValue = rssi.getRssiValue();

                // The receiver is looked up inside the posted runnable, so it reaches the
                // subscriber current when the handler runs it, not when the reading arrived.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        synchronized (receivers) {
                            if (receivers.rssiReceiver != null)
                                receivers.rssiReceiver.onRssiData(0, EnumSet.noneOf(EventFlag.class), rssiValue);
                        }
                    }
                });
            }
        }

        @Override
        public void onBlockedChanged(final boolean isBlocked)
        {
            getLogger().verbose("onAckBlockChanged", isBlocked);
            // Only the change to unblocked triggers onCanSend; becoming blocked is just logged.
            if (!isBlocked) onCanSend();
        }
    };


    /**
     * Default does nothing; MuscleOxygenPcc overrides it to tell its listener it may send again.
     */
    protected void onCanSend()
    {

    }


    /**
     * Receives each device-type-specific page on the channel callback thread; implementations post
     * to the handler before calling listeners.
     */
    protected abstract void handleDeviceTypeSpecific(AntDataPayload message);

    protected abstract Logger getLogger();

    @Override
    protected int getRequiredServiceVersionForBind()
    {
        // Zero and a null intent, because this class runs its own channel instead of binding to a
        // plugin service.
        return 0;
    }

    @Override
    protected Intent getServiceBindIntent()
    {
        return null;
    }


    @Override
    public final boolean subscribeRssiEvent(final IRssiReceiver receiver)
    {
        synchronized (receivers) {
            // Replaces any earlier receiver; passing null turns delivery off, because every
            // delivery checks for null.
            receivers.rssiReceiver = receiver;
        }
        // Always reports success, since subscribing only stores the receiver.
        return true;
    }


    @Override
    public final void subscribeBatteryStatusEvent(final IBatteryStatusReceiver receiver)
    {
        synchronized (receivers) {
            receivers.batteryReceiver = receiver;
        }
    }


    @Override
    public final void subscribeProductInformationEvent(final IProductInformationReceiver receiver)
    {
        synchronized (receivers) {
            receivers.productReceiver = receiver;
        }
    }


    @Override
    public final void subscribeManufacturerIdentificationEvent(final IManufacturerIdentificationReceiver receiver)
    {
        synchronized (receivers) {
            receivers.manufacturerReceiver = receiver;
        }
    }
}
