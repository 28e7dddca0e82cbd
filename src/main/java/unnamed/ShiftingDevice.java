/*
 * Connects a bike shifting system through ShiftingPcc and turns shift-system status pages into
 * GearSelectionPacket events. The constructor builds the gear helper and the pcc, connect
 * registers the helper, and onContextReady starts the pcc and then reports it from a posted task.
 * Each status page gives a front and a rear GearPosition, either of which may be null, and a
 * packet is sent when at least one side is known.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public final class ShiftingDevice extends BaseAntPluginSensor {

    private final Logger logger;

    private final ShiftingPcc pcc;

    private final GearSelectionHelper gearHandler;

    protected ShiftingDevice(Context context,
                   SensorConnectionParams connectionParams,
                   DeviceBase.DeviceCallback callback) {
        super(context, connectionParams, callback);

        this.logger = new Logger("ANTDeviceShifting:" + connectionParams.deviceNumber);

        this.gearHandler = new GearSelectionHelper(this.sensorCallbacks);

        this.pcc = new ShiftingPcc(context, connectionParams, this.deviceStateReceiver, this.dataListener);
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public void connect() {
        super.connect();

        registerHelper(this.gearHandler);
    }

    @Override
    protected void onContextReady(Context context) {
        logger.debug("requestAccess");
        this.pcc.start();

        // The access result is reported later, from a posted task, once this method has returned.
        LogHandler.create("").post(new Runnable() {
            @Override
            public void run() {
                pcc.getCurrentDeviceState();
                final RequestAccessResult result = RequestAccessResult.SUCCESS;
                onRequestResult(pcc);
            }
        });
    }

    private final ShiftingPcc.ShiftingListener dataListener = new ShiftingPcc.ShiftingListener() {
        @Override
        public void onPage(ShiftingPage page) {
            logger.verbose("onNewDataPage", page);

            // Only SHIFT_SYSTEM_STATUS yields events; UNKNOWN is logged as an error, and other
            // page types pass with nothing done.
            switch (page.getPageType()) {
                case SHIFT_SYSTEM_STATUS: {
                    final ShiftSystemStatusPage status = (ShiftSystemStatusPage) page;

                    logger.verbose("onShiftSystemStatusPage", status);

                    final GearPosition frontGear = getGearPosition(status, GearSide.FRONT);
                    final GearPosition rearGear = getGearPosition(status, GearSide.REAR);
                    // One known side is enough to send a packet, and the unknown side goes in as
                    // null.
                    if ((frontGear == null) && (rearGear == null)) {
                        logger.warn("onShiftSystemStatusPage no front nor rear GearStatus");

                    } else {
                        onEvent(new GearSelectionPacket(frontGear, rearGear));
                    }

                    break;
                }

                case UNKNOWN:
                    logger.error("onNewDataPage unexpected page", page);
                    break;
            }
        }

        // Reads the gear count and current gear for one side and returns null when either is
        // unusable. For example, currentGear0 5 with numberOfGears0 11 gives a REAR position 5 of
        // 11.
        private GearPosition getGearPosition(ShiftSystemStatusPage status,
                                             GearSide side) {
            final GearPosition result;

            final int count;
            // The front side reads the fields ending in 1 and the rear side the fields ending in
            // 0.
            switch (side) {
                case FRONT:
                    count = status.numberOfGears1;
                    break;
                case REAR:
                    count = status.numberOfGears0;
                    break;
                default:
                    throw new AssertionError(side.name());
            }

            // 7 (front) and 31 (rear) mark an unknown current gear
            final int position;
            switch (side) {
                case FRONT:
                    position = status.currentGear1 == 7
                            ? -1 : status.currentGear1;
                    break;
                case REAR:
                    position = status.currentGear0 == 31
                            ? -1 : status.currentGear0;
                    break;
                default:
                    throw new AssertionError(side.name());
            }

            // A count of 0 also gives null, so a side that reports no gears is left out of the
            // packet.
            if ((position == -1) || (count == 0)) {
                logger.debug("createGearStatus current gear unknown/error");
                result = null;

            } else {
                result = new GearPosition(side, position, count);
            }

            return result;
        }
    };
}
