package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Shifting sensor over an ANT+ plugin; turns shift system status pages into gear selection events.
 */
public final class ShiftingDevice extends BaseAntPluginSensor {

    private final Logger logger;

    private final ShiftingPcc pcc;

    private final GearSelectionHelper gearHandler;

    protected ShiftingDevice(Context context,
                   SensorConnectionParams connectionParams,
                   DeviceBase.DeviceCallback callback) {
        super(context, connectionParams, callback);

        this.logger = new Logger("ANTDeviceShifting:" + connectionParams.deviceNumber);

        this.gearHandler = new GearSelectionHelper(this.host);

        this.pcc = new ShiftingPcc(context, connectionParams, this.sensorType, this.dataListener);
    }

    @Override
    protected Logger getLogger() {
        return this.logger;
    }

    @Override
    public void disconnect() {
        super.disconnect();

        registerHelper(this.gearHandler);
    }

    @Override
    protected void onContextReady(Context context) {
        logger.debug("requestAccess");
        this.pcc.start();

        LogHandler.create("").post(new Runnable() {
            @Override
            public void run() {
                pcc.getCurrentDeviceState();
                final RequestAccessResult result = RequestAccessResult.SUCCESS;
                onPccReady(pcc);
            }
        });
    }

    private final ShiftingPcc.ShiftingListener dataListener = new ShiftingPcc.ShiftingListener() {
        @Override
        public void onPage(ShiftingPage page) {
            logger.verbose("onNewDataPage", page);

            switch (page.getPageType()) {
                case SHIFT_SYSTEM_STATUS: {
                    final ShiftSystemStatusPage status = (ShiftSystemStatusPage) page;

                    logger.verbose("onShiftSystemStatusPage", status);

                    final Gears.GearPosition frontGear = getGearPosition(status, Gears.GearSide.FRONT);
                    final Gears.GearPosition rearGear = getGearPosition(status, Gears.GearSide.REAR);
                    // A packet is sent when at least one side is known, with the unknown side
                    // passed as null.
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

        // Returns null when the current gear is the unknown marker or the side reports zero gears.
        // For example, currentGearRear 4 with totalGearsRear 11 gives position 4 of 11, while
        // currentGearRear 31 gives null.
        private Gears.GearPosition getGearPosition(ShiftSystemStatusPage status,
                                             Gears.GearSide side) {
            final Gears.GearPosition result;

            final int count;
            switch (side) {
                case FRONT:
                    count = status.totalGearsFront;
                    break;
                case REAR:
                    count = status.totalGearsRear;
                    break;
                default:
                    throw new AssertionError(side.name());
            }

            // 7 (front) and 31 (rear) mark an unknown current gear
            final int position;
            switch (side) {
                case FRONT:
                    position = status.currentGearFront == 7
                            ? -1 : status.currentGearFront;
                    break;
                case REAR:
                    position = status.currentGearRear == 31
                            ? -1 : status.currentGearRear;
                    break;
                default:
                    throw new AssertionError(side.name());
            }

            if ((position == -1) || (count == 0)) {
                logger.debug("createGearStatus current gear unknown/error");
                result = null;

            } else {
                result = new Gears.GearPosition(side, position, count);
            }

            return result;
        }
    };
}
