/*
 * Turns battery status events from an ANT+ plugin connection into BatteryStatePacket snapshots for
 * a subclass. registerForBatteryUpdates subscribes the shared receiver only when the device type
 * supports the Battery capability and the connection is an AntPlusCommonPcc. Each event maps the
 * reported status to GOOD, LOW or CRITICAL. It then maps the tracker's device type to a numeric
 * type code, and turns that code plus the event's battery identifier into a BatteryId component.
 * The latest state per BatteryId is kept in statusMap, where the map is updated and wrapped in a
 * packet under the holder's lock; the packet is then handed to onBatteryStatus outside the lock.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

abstract class BatteryStatusTracker {

    /**
     * The receiver synchronizes on this holder object, not on the map inside it, while it updates
     * the map and builds a packet from it.
     */
    final StatusMapHolder statusMap = new StatusMapHolder();
    /**
     * Fixed at construction; it decides whether battery updates are subscribed at all, and which
     * type code and component every event maps to.
     */
    final SensorType deviceType;

    BatteryStatusTracker(final SensorType deviceType) {
        this.deviceType = deviceType;
    }

    /** If battery monitoring is supported, registers to receive battery state updates. */
    final void registerForBatteryUpdates(final AntPluginPcc pcc) {
        // Checked first, so a device type without battery support logs and returns without
        // subscribing anything on pcc.
        if (!deviceType.supports(Capability.CapabilityType.Battery)) {
            getLogger().info("registerForBatteryUpdates battery not supported for", deviceType);
        } else if (pcc instanceof AntPlusCommonPcc) {
            getLogger().info(">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
            ((AntPlusCommonPcc) pcc).subscribeBatteryStatusEvent(batteryStatusReceiver);
        } else {
            // Any other connection class is only logged as an error, and no battery events will
            // arrive.
            getLogger().error("registerForBatteryUpdates unexpected class", pcc.getClass().getSimpleName());
        }
    }

    /** Called for each battery status update received. */
    protected abstract void onBatteryStatus(BatteryStatePacket batteryState);

    /**
     * Supplied by the subclass and used for every log line here, including those written from
     * inside the receiver callback.
     */
    protected abstract Logger getLogger();

    /**
     * Ignores estTimestamp, eventFlags, cumulativeOperatingTime, batteryVoltage and the time
     * resolution; only batteryStatus, numberOfBatteries and batteryIdentifier shape the packet.
     */
    private final AntPlusCommonPcc.IBatteryStatusReceiver batteryStatusReceiver = new
            AntPlusCommonPcc.IBatteryStatusReceiver() {
                @Override
                public void onNewBatteryStatus(final long estTimestamp,
                                               final EnumSet<EventFlag> eventFlags,
                                               final long cumulativeOperatingTime,
                                               final BigDecimal batteryVoltage,
                                               final BatteryStatus batteryStatus,
                                               final int cumulativeOperatingTimeResolution,
                                               final int numberOfBatteries,
                                               final int batteryIdentifier) {
                    // A null status is logged and dropped, leaving statusMap unchanged and sending
                    // no packet.
                    if (batteryStatus == null) {
                        getLogger().error("<< PCC onNewBatteryStatus batteryStatus null");
                        return;
                    }
                    final BatteryStates.BatteryState newState;
                    // NEW, GOOD and OK all collapse into GOOD; any other enum value reaches the
                    // default and is dropped below.
                    switch (batteryStatus) {
                        case NEW:       // fall through
                        case GOOD:      // fall through
                        case OK: newState = BatteryStates.BatteryState.GOOD; break;
                        case LOW: newState = BatteryStates.BatteryState.LOW; break;
                        case CRITICAL: newState = BatteryStates.BatteryState.CRITICAL; break;
                        default:
                            newState = null;
                            break;
                    }
                    // Returning here keeps unmapped statuses out of statusMap, so any earlier
                    // state stored for this battery stays in place.
                    if (newState == null) {
                        getLogger().error("<< PCC onNewBatteryStatus invalid batteryStatus", batteryStatus);
                        return;
                    }

                    // The network family selects which code table the type id is decoded with in
                    // the second switch.
                    final NetworkType network = deviceType.family;
                    int deviceTypeId;
                    // ANT+ device types map to AntDeviceType codes, and SHIMANO_DI2 maps to
                    // Di2Kind.DI2.code; a device type not listed here throws AssertionError out of
                    // the callback before statusMap is touched.
                    switch (deviceType) {
                        case ANTPLUS_BIKE_CADENCE:          deviceTypeId = AntDeviceType.BIKE_CADENCE.code; break;
                        case ANTPLUS_BIKE_POWER:            deviceTypeId = AntDeviceType.BIKE_POWER.code; break;
                        case ANTPLUS_BIKE_SPEED:            deviceTypeId = AntDeviceType.BIKE_SPEED.code; break;
                        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE: deviceTypeId = AntDeviceType.BIKE_SPEED_CADENCE.code; break;
                        case ANTPLUS_HEART_RATE:            deviceTypeId = AntDeviceType.HEART_RATE.code; break;
                        case ANTPLUS_MUSCLE_OXYGEN:         deviceTypeId = AntDeviceType.MUSCLE_OXYGEN.code; break;
                        case ANTPLUS_SHIFTING:              deviceTypeId = AntDeviceType.SHIFTING.code; break;
                        case ANTPLUS_STRIDE:                deviceTypeId = AntDeviceType.STRIDE_SPEED_DISTANCE.code; break;
                        case SHIMANO_DI2:                   deviceTypeId = Di2Kind.DI2.code; break;
                        case ANTPLUS_BLOOD_PRESSURE_MONITOR: deviceTypeId = AntDeviceType.BLOOD_PRESSURE.code; break;
                        case ANTPLUS_CONTROLLABLE_DEVICE:   deviceTypeId = AntDeviceType.CONTROL.code; break;
                        case ANTPLUS_ENVIRONMENT:           deviceTypeId = AntDeviceType.ENV_SENSOR.code; break;
                        case ANTPLUS_GEOCACHE_NODE:         deviceTypeId = AntDeviceType.GEOCACHE_NODE.code; break;
                        case ANTPLUS_SYNC:                  deviceTypeId = AntDeviceType.ANTFS.code; break;
                        case ANTPLUS_WEIGHT_SCALE:          deviceTypeId = AntDeviceType.WEIGHT_SCALE.code; break;
                        case ANTPLUS_FITNESS_EQUIPMENT:     deviceTypeId = AntDeviceType.FITNESS_EQUIPMENT.code; break;
                        case ANTPLUS_ACTIVITY_MONITOR:      deviceTypeId = AntDeviceType.ACTIVITY_MONITOR.code; break;
                        case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR: deviceTypeId = AntDeviceType.CONTINUOUS_GLUCOSE_MONITOR.code; break;
                        case ANTPLUS_CONTROL_HUB:           deviceTypeId = AntDeviceType.CONTROL_SHARED_CHANNEL.code; break;
                        case ANTPLUS_LIGHTS:                deviceTypeId = AntDeviceType.BIKE_LIGHTS.code; break;
                        case ANTPLUS_LIGHT_ELECTRIC_VEHICLE: deviceTypeId = AntDeviceType.LIGHT_ELECTRIC_VEHICLE.code; break;
                        case ANTPLUS_MULTISPORT_SPEED_DISTANCE: deviceTypeId = AntDeviceType.MULTI_SPORT_SPEED_DISTANCE.code; break;
                        case ANTPLUS_PRESSURE_SENSOR_ARRAY: deviceTypeId = AntDeviceType.PRESSURE_SENSOR_ARRAY.code; break;
                        case ANTPLUS_RACQUET:               deviceTypeId = AntDeviceType.RACQUET.code; break;
                        case ANTPLUS_RADAR:                 deviceTypeId = AntDeviceType.BIKE_RADAR.code; break;
                        case ANTPLUS_SEAT_POST:             deviceTypeId = AntDeviceType.DROPPER_SEATPOST.code; break;
                        case ANTPLUS_SUSPENSION:            deviceTypeId = AntDeviceType.SUSPENSION.code; break;
                        default: throw new AssertionError(deviceType);
                    }

                    final BatteryId.Component component;
                    // The numeric code is turned back into an enum according to the network:
                    // AntDeviceType.fromCode for ANT_PLUS, Di2Kind.fromCode for SHIMANO; any other
                    // network throws.
                    switch(network) {
                        case ANT_PLUS:
                            // For ANTPLUS_HEART_RATE the code is AntDeviceType.HEART_RATE.code,
                            // and if fromCode yields HEART_RATE the component is SYSTEM.
                            final AntDeviceType antDeviceType = AntDeviceType.fromCode(deviceTypeId);
                            // Most types map to a fixed component no matter what batteryIdentifier
                            // says; only BIKE_POWER and SHIFTING decode the identifier to tell
                            // batteries apart.
                            switch (antDeviceType) {
                                case BIKE_SPEED:
                                case BIKE_CADENCE:
                                case BIKE_SPEED_CADENCE:
                                case HEART_RATE:
                                case WEIGHT_SCALE:
                                case ENV_SENSOR:
                                case BLOOD_PRESSURE:
                                case GEOCACHE_NODE:
                                case PRESSURE_SENSOR_ARRAY:
                                case STRIDE_SPEED_DISTANCE:
                                case BIKE_RADAR:
                                case ACTIVITY_MONITOR:
                                case ENVIRONMENT_SENSOR_LEGACY:
                                case CONTINUOUS_GLUCOSE_MONITOR:
                                case MUSCLE_OXYGEN:
                                case ANTFS:
                                    component = BatteryId.Component.SYSTEM;
                                    break;
                                // If fromCode yields UNKNOWN, the event still produces an UNKNOWN
                                // component instead of reaching the default throw.
                                case UNKNOWN:
                                case CONTROL:
                                case FITNESS_EQUIPMENT:
                                case LIGHT_ELECTRIC_VEHICLE:
                                case SUSPENSION:
                                case BIKE_LIGHTS:
                                case CONTROL_SHARED_CHANNEL:
                                    component = BatteryId.Component.UNKNOWN;
                                    break;
                                // Listed in their own groups but with the same SYSTEM result as
                                // the first group.
                                case DROPPER_SEATPOST:
                                case RACQUET:
                                    component = BatteryId.Component.SYSTEM;
                                    break;
                                case MULTI_SPORT_SPEED_DISTANCE:
                                    component = BatteryId.Component.SYSTEM;
                                    break;
                                case BIKE_POWER: {
                                    // batteryIdentifier is read as a pedal side, so left and right
                                    // pedal batteries get different components; when fromValue
                                    // returns null the component is UNKNOWN.
                                    final PedalSide pedalSide = PedalSide.fromValue(batteryIdentifier);
                                    if (pedalSide == null) {
                                        component = BatteryId.Component.UNKNOWN;
                                    } else switch (pedalSide) {
                                        case LEFT_PEDAL: component = BatteryId.Component.LEFT_PEDAL; break;
                                        case RIGHT_PEDAL: component = BatteryId.Component.RIGHT_PEDAL; break;
                                        case UNKNOWN: component = BatteryId.Component.UNKNOWN; break;
                                        default: throw new AssertionError("Unhandled Bike Power Component " + pedalSide);
                                    }
                                    break;
                                }
                                case SHIFTING: {
                                    // Each shifting part, the system, derailleurs, shifters and
                                    // extension shifters, gets its own component from
                                    // batteryIdentifier; a null from fromValue becomes UNKNOWN.
                                    final ShiftingSource source = ShiftingSource.fromValue(batteryIdentifier);
                                    if (source == null) {
                                        component = BatteryId.Component.UNKNOWN;
                                    } else switch (source) {
                                        case SYSTEM: component = BatteryId.Component.SYSTEM; break;
                                        case FRONT_DERAILLEUR: component = BatteryId.Component.FRONT_DERAILLEUR; break;
                                        case REAR_DERAILLEUR: component = BatteryId.Component.REAR_DERAILLEUR; break;
                                        case LEFT_SHIFTER: component = BatteryId.Component.LEFT_SHIFTER; break;
                                        case RIGHT_SHIFTER: component = BatteryId.Component.RIGHT_SHIFTER; break;
                                        case EXTENSION_SHIFTER_ONE: component = BatteryId.Component.EXTENSION_SHIFTER_ONE; break;
                                        case LEFT_EXTENSION_SHIFTER_ONE: component = BatteryId.Component.LEFT_EXTENSION_SHIFTER_ONE; break;
                                        case RIGHT_EXTENSION_SHIFTER_ONE: component = BatteryId.Component.RIGHT_EXTENSION_SHIFTER_ONE; break;
                                        case EXTENSION_SHIFTER_TWO: component = BatteryId.Component.EXTENSION_SHIFTER_TWO; break;
                                        case LEFT_EXTENSION_SHIFTER_TWO: component = BatteryId.Component.LEFT_EXTENSION_SHIFTER_TWO; break;
                                        case RIGHT_EXTENSION_SHIFTER_TWO: component = BatteryId.Component.RIGHT_EXTENSION_SHIFTER_TWO; break;
                                        case UNKNOWN: component = BatteryId.Component.UNKNOWN; break;
                                        default: throw new AssertionError("Unhandled Shifting Component " + source);
                                    }
                                    break;
                                }
                                default:
                                    throw new AssertionError("Unhandled ANT+ device type " + antDeviceType);
                            }
                            break;
                        case SHIMANO:
                            // DI2 reports SYSTEM and UNKNOWN reports UNKNOWN; any other Di2Kind
                            // throws.
                            final Di2Kind di2Kind = Di2Kind.fromCode(deviceTypeId);
                            switch (di2Kind) {
                                case DI2:
                                    component = BatteryId.Component.SYSTEM;
                                    break;
                                case UNKNOWN:
                                    component = BatteryId.Component.UNKNOWN;
                                    break;
                                default:
                                    throw new AssertionError("Unhandled Shimano device type " + di2Kind);
                            }
                            break;
                        default: throw new AssertionError("Unhandled ANT network type " + network);
                    }

                    // The key pairs the decoded component with the raw batteryIdentifier from the
                    // event.
                    final BatteryId batteryId = new BatteryId(component, batteryIdentifier);
                    final BatteryStatePacket packet;
                    // The put and the packet construction share one lock, so no other update made
                    // under this lock can land between them; onBatteryStatus runs only after the
                    // lock is released.
                    synchronized (statusMap) {
                        // overwrite any previous entry, as the latest state supercedes
                        statusMap.statusMap.put(batteryId, newState);
                        // numberOfBatteries comes straight from this event, while the map passed
                        // in holds the latest state of every BatteryId seen so far: after a left
                        // pedal LOW and then a right pedal GOOD, it holds both entries.
                        packet = new BatteryStatePacket(numberOfBatteries, statusMap.statusMap);
                    }
                    getLogger().verbose("<< PCC onNewBatteryStatus", batteryStatus, newState, component);
                    // Subclass hook, called synchronously on the thread that delivered the event.
                    onBatteryStatus(packet);
                }
            };

    /** Holds the most recently reported status per battery. */
    static final class StatusMapHolder {
        /**
         * Entries are only added or overwritten in this class, never removed, so a battery's last
         * known state persists.
         */
        final Map<BatteryId, BatteryStates.BatteryState> statusMap = new HashMap<>();
    }

}
