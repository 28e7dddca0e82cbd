/*
 * Connects a Shimano Di2 system through ShimanoDi2Pcc and turns its pages into button input,
 * battery and gear events. Switch status pages are checked per switch against the last sequence
 * number seen, mapped to button actions, stored in the button helper and sent to its listeners.
 * BIKE_STATUS pages record the largest gear counts in frontGear and rearGear, and battery pages
 * then use those values as counts in GearPosition, so gear counts stay -1 until a BIKE_STATUS page
 * with a VALID shift has arrived. connect registers both helpers and onContextReady starts the
 * pcc.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumMap;
import java.util.Map;

public final class ShimanoDi2Device extends BaseAntPluginSensor {

    private final Logger logger;

    private final ButtonInputHelper switchHandler;
    private final GearSelectionHelper gearShiftingHandler;

    /**
     * Despite their names, these hold gear counts taken from BIKE_STATUS pages, not current
     * positions; they start at -1 and are passed as the count by createGearPosition.
     */
    private int frontGear = -1;
    private int rearGear = -1;

    private final ShimanoDi2Pcc pcc;

    protected ShimanoDi2Device(Context context,
                     SensorConnectionParams connectionParams,
                     DeviceBase.DeviceCallback callback) {
        super(context, connectionParams, callback);

        this.switchHandler = new ButtonInputHelper(this.sensorCallbacks);
        this.gearShiftingHandler = new GearSelectionHelper(this.sensorCallbacks);

        this.pcc = new ShimanoDi2Pcc(context, connectionParams, this.deviceStateReceiver, this.dataListener);
        logger = new Logger("ANTDeviceShimanoDi2:" + connectionParams.deviceNumber);
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public void connect() {
        super.connect();

        // The button helper is registered and then notified before the gear helper is registered.
        registerHelper(this.switchHandler);
        this.switchHandler.notifyButtonInput();
        registerHelper(this.gearShiftingHandler);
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
                onRequestResult(pcc);
            }
        });
    }

    private final ShimanoDi2Pcc.DataPageListener dataListener = new ShimanoDi2Pcc.DataPageListener() {
        // Last sequence number seen per switch. A switch's status repeats across pages, so only a
        // sequence different from last time counts as a new event.
        private final Map<SwitchPosition, Integer> lastSequences =
                new EnumMap<SwitchPosition, Integer>(SwitchPosition.class);

        @Override
        public void onPage(ShimanoDataPage page) {
            logger.verbose("onNewDataPage", page);

            switch (page.getPageType()) {
                case SWITCH_STATUS: {
                    final SwitchStatusPage status = (SwitchStatusPage) page;

                    logger.verbose("onShimanoSwitchStatusPage", status);

                    for (final SwitchPosition position : SwitchPosition.VALUES) {
                        final SwitchStatusPage.SwitchStatus buttonStatus;

                        switch (position) {
                            case LEFT_ONE:
                                buttonStatus = status.leftOne;
                                break;
                            case LEFT_TWO:
                                buttonStatus = status.leftTwo;
                                break;
                            case RIGHT_ONE:
                                buttonStatus = status.rightOne;
                                break;
                            case RIGHT_TWO:
                                buttonStatus = status.rightTwo;
                                break;
                            default:
                                throw new AssertionError(position.name());
                        }

                        final int sequence = buttonStatus.sequence;
                        // put returns the old sequence and records the new one before any skip
                        // below, so a RELEASE dropped on the first page still sets the baseline.
                        // For example, a first RELEASE with sequence 4 is dropped, a later page
                        // with sequence 4 is skipped as a repeat, and sequence 5 is dispatched.
                        final Integer lastSequence = this.lastSequences.put(position, sequence);

                        final SwitchStatusPage.SwitchCommand command = buttonStatus.command;

                        // Discard RELEASE events without a PRESS (or other event) first
                        if ((lastSequence == null) && (command == SwitchStatusPage.SwitchCommand.RELEASE)) {
                            continue;
                        }

                        final ButtonInputs.ButtonAction action;
                        // NO_SWITCH and unmatched commands give a null action, so nothing is
                        // dispatched, though the sequence has already been stored.
                        switch (command) {
                            case SINGLE_CLICK:
                                action = ButtonInputs.ButtonAction.PRESS;
                                break;
                            case DOUBLE_CLICK:
                                action = ButtonInputs.ButtonAction.DOUBLE_PRESS;
                                break;
                            case RELEASE:
                                action = ButtonInputs.ButtonAction.UP;
                                break;
                            case LONG_PRESS:
                                action = ButtonInputs.ButtonAction.LONG_PRESS;
                                break;
                            case LONG_PRESS_CONTINUE:
                                action = ButtonInputs.ButtonAction.LONG_PRESS_CONTINUE;
                                break;

                            case NO_SWITCH:
                                action = null;
                                break;

                            default:
                                Logger.fail(command.name());
                                action = null;
                                break;
                        }

                        // On the first page for a switch, any non-null action is dispatched; on
                        // later pages, only when the sequence changed. For example, last 4 and now 5
                        // dispatches, but 5 again is skipped.
                        if ((action != null) &&
                                ((lastSequence == null) || (sequence != lastSequence.intValue()))) {
                            final ButtonInputs.Button buttonId;
                            // Each switch position maps to the button of the same side and number.
                            switch (position) {
                                case LEFT_ONE:
                                    buttonId = ButtonInputs.Button.LEFT_1;
                                    break;
                                case LEFT_TWO:
                                    buttonId = ButtonInputs.Button.LEFT_2;
                                    break;
                                case RIGHT_ONE:
                                    buttonId = ButtonInputs.Button.RIGHT_1;
                                    break;
                                case RIGHT_TWO:
                                    buttonId = ButtonInputs.Button.RIGHT_2;
                                    break;
                                default:
                                    Logger.fail(position.name());
                                    buttonId = ButtonInputs.Button.LEFT_1;
                                    break;
                            }

                            final ButtonInputHelper buttonHelper = switchHandler;
                            if (buttonId == null) {
                                throw new IllegalArgumentException();
                            }
                            if (action == null) {
                                throw new IllegalArgumentException();
                            }
                            // Under the helper's state lock, the event replaces any earlier entry
                            // for the same button in the listener map, and then listeners are
                            // notified, so both steps happen under one lock.
                            synchronized (buttonHelper.state) {
                                final ButtonInputHelper.ButtonInputData event =
                                        new ButtonInputHelper.ButtonInputData(Timestamp2.now(), buttonId, action);
                                buttonHelper.buttonInputState.listeners.put(buttonId, event);
                                buttonHelper.notifyListeners(event);
                            }
                        }
                    }
                    break;
                }

                case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS: {
                    final ShimanoBatteryLevelPage battery = (ShimanoBatteryLevelPage) page;

                    logger.verbose("onShimanoBatteryLevelAndNumberOfSpeedsPage", battery);

                    // A level outside 0 to 100 only stops the battery packet; gear positions are
                    // still built from the same page.
                    final int batteryLevelPercent = battery.batteryLevel;
                    if ((batteryLevelPercent < 0) || (batteryLevelPercent > 100)) {
                        logger.warn("onShimanoBatteryLevelAndNumberOfSpeedsPage invalid batteryLevelPercent",
                            batteryLevelPercent);

                    } else {
                        onEvent(new BatteryPercentPacket(batteryLevelPercent));
                    }

                    final GearPosition frontGear = createGearPosition(battery, GearSide.FRONT);
                    final GearPosition rearGear = createGearPosition(battery, GearSide.REAR);
                    if ((frontGear == null) && (rearGear == null)) {
                        logger.warn("onShimanoBatteryLevelAndNumberOfSpeedsPage no front nor rear GearStatus");

                    } else {
                        onEvent(new GearSelectionPacket(frontGear, rearGear));
                    }

                    break;
                }

                case BIKE_STATUS: {
                    // A count is overwritten only when its shift is VALID; otherwise the last
                    // known count stays.
                    final ShimanoBikeStatusPage bikeStatus = (ShimanoBikeStatusPage) page;
                    logger.verbose("onShimanoBikeStatusPage", bikeStatus);

                    // Save discovered gear count
                    if (bikeStatus.frontShift == GearAvailability.VALID) {
                        frontGear = bikeStatus.maxFrontSpeeds;
                    }

                    if (bikeStatus.rearShift == GearAvailability.VALID) {
                        rearGear = bikeStatus.maxRearSpeeds;
                    }
                    break;
                }

                // These page types are logged as errors and produce no events.
                case SUSPENSION_STATUS:
                case GEAR_SHIFTING_ADJUSTMENT:
                case ANT_SLAVE_STATUS:
                case UNKNOWN:
                    logger.error("onNewDataPage unexpected page", page);
                    break;
            }
        }
    };

    /**
     * The position is the reported speed minus one, for example frontSpeeds 3 gives position 2. A
     * shift that is not VALID, or a speed of 0, gives a negative position and a null result. The
     * count comes from the BIKE_STATUS fields and is -1 if no such page has arrived.
     */
    private GearPosition createGearPosition(ShimanoBatteryLevelPage battery, GearSide side) {
        final GearPosition result;

        final int position;

        switch (side) {
            case FRONT:
                position = (battery.frontShift != GearAvailability.VALID)
                        ? -1 : battery.frontSpeeds - 1;
                break;
            case REAR:
                position = (battery.rearShift != GearAvailability.VALID)
                        ? -1 : battery.rearSpeeds - 1;
                break;
            default:
                throw new AssertionError(side.name());
        }

        if (position >= 0) {
            int count = -1;
            switch (side) {
                case FRONT:
                    count = frontGear;
                    break;
                case REAR:
                    count = rearGear;
                    break;
                default:
                    Logger.fail(side.name());
            }

            result = new GearPosition(side, position, count);

        } else {
            logger.error("createGearStatus invalid current gear");
            result = null;
        }

        return result;
    }
}
