/*
 * Adapts the generic ANT device to a muscle oxygen sensor on the MUSCLE_OXYGEN channel
 * configuration, with a single listener. Decoded device-type pages, acknowledged-send results and
 * ready-to-send signals all arrive on the channel callback thread. Each is posted to the handler,
 * so the listener runs on the handler's thread in arrival order. Commands go out through
 * sendCommandPage as acknowledged data. When the channel unblocks, onReadyToSend tells the
 * listener it may send again.
 */
package unnamed;

import android.content.Context;

public final class MuscleOxygenPcc extends AntCustomDevice
{
    private final MuscleOxygenListener listener;

    private static final Logger logger = new Logger("ANTCustomPccMuscleOxygen");


    public interface MuscleOxygenListener
    {
        void onReadyToSend();
        
        void onAckResult(AckResult result);
        
        void onPage(MuscleOxygenPage page);
    }


    public MuscleOxygenPcc(
            final Context context, final SensorConnectionParams connectionParams,
            final IDeviceStateChangeReceiver device, final MuscleOxygenListener listener
            )
    {
        super(context, connectionParams, device, ChannelConfig.MUSCLE_OXYGEN);
        this.listener = listener;
    }

    /** Sends a command page to the sensor as acknowledged data. */
    public final void sendCommandPage(final MuscleOxygenCommandsPage page)
    {
        sendAcknowledged(page);
    }

    @Override
    protected final String getPluginPrintableName()
    {
        return "ANT+ Muscle Oxygen";
    }

    @Override
    protected final void handleDeviceTypeSpecific(final AntDataPayload message)
    {
        // The factory returns null for payloads it does not recognise, and those are dropped
        // without logging.
        final MuscleOxygenPage page = MuscleOxygenPage.MuscleOxygenPageFactory.create(message.getPayload());

        if (page != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    listener.onPage(page);
                }
            });
        }
    }


    @Override
    protected final Logger getLogger()
    {
        return logger;
    }

    @Override
    protected final void onAckResult(final AckResult result)
    {
        // Still on the channel callback thread; only the listener call is moved to the handler.
        logger.verbose("onAcknowledgedDataRequestResult", result);

        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onAckResult(result);
            }
        });
    }

    @Override
    protected final void onCanSend()
    {
        // Reached only when the channel changes to unblocked.
        logger.verbose("onCanSendAcknowledgedData");

        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                listener.onReadyToSend();
            }
        });
    }
}
