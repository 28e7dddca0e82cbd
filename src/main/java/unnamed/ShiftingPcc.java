/*
 * Adapts the generic ANT device to a shifting sensor on the SHIFTING channel configuration. It
 * decodes each device-type-specific page with ShiftingPageFactory and posts the result to the
 * handler, so the single listener runs on the handler's thread. Acknowledged-send results and
 * blocked-state changes keep the base class's empty defaults.
 */
package unnamed;

import android.content.Context;

public final class ShiftingPcc extends AntCustomDevice
{
    private static final Logger logger = new Logger("ANTCustomPccShifting");


    public interface ShiftingListener
    {
        void onPage(ShiftingPage page);
    }


    private final ShiftingListener listener;


    public ShiftingPcc(
            final Context context, final SensorConnectionParams connectionParams,
            final IDeviceStateChangeReceiver device, final ShiftingListener listener
            )
    {
        super(context, connectionParams, device, ChannelConfig.SHIFTING);
        this.listener = listener;
    }

    @Override
    protected final String getPluginPrintableName()
    {
        return "ANT+ Shifting";
    }

    @Override
    protected final void handleDeviceTypeSpecific(final AntDataPayload message)
    {
        final ShiftingPage page = ShiftingPageFactory.create(message.getPayload());

        // Unlike the muscle oxygen class, an undecodable page is logged as an error before being
        // dropped.
        if (page == null) {
            logger.error("processDeviceTypeSpecificPage ANTPlusShiftingDataPageFactory.create() FAILED");
        } else {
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
}
