/*
 * Maps each product type to the capabilities that device is expected to offer, built once per type
 * and cached. The first lookup picks a fixed list in a switch, copies it into a mutable set,
 * removes capabilities whose feature flags are off, and stores the set. Later lookups return that
 * same stored set, so the flags are read only on a type's first lookup.
 */
package unnamed;

import static unnamed.Capability.CapabilityType.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import unnamed.Capability.CapabilityType;

public final class DeviceCapabilities {
    /**
     * Filled lazily by getCapabilities; a plain HashMap, so all access goes through the
     * synchronized method.
     */
    private static final Map<ProductType, Collection<CapabilityType>> CAPABILITIES_BY_DEVICE = new HashMap<>();

    /**
     * Synchronized on the class so two threads cannot both miss the cache and race on the HashMap.
     * A null type misses the cache and then throws NullPointerException at the switch.
     */
    public static synchronized Collection<CapabilityType> getCapabilities(ProductType type) {
        Collection<CapabilityType> collection = CAPABILITIES_BY_DEVICE.get(type);
        if (collection == null) {
            switch (type) {
                case WAHOO_KICKR:
                    // Twelve capabilities; the SNAP case below is the same list plus
                    // SpinDownAdvanced, thirteen in all.
                    collection = Arrays.asList(FirmwareVersion, FirmwareUpgrade, FirmwareDebug, Connection,
                            BikeTrainer, Kickr, SpinDown, BikeTorque, Battery, BikePower, WheelRevs, DeviceInfo);
                    break;
                case WAHOO_KICKR_SNAP:
                    collection = Arrays.asList(FirmwareVersion, FirmwareUpgrade, FirmwareDebug, Connection,
                            BikeTrainer, Kickr, SpinDown, SpinDownAdvanced, BikeTorque, Battery, BikePower, WheelRevs, DeviceInfo);
                    break;
                case WAHOO_TICKR:
                    collection = Arrays.asList(Heartrate, FirmwareVersion, FirmwareUpgrade);
                    break;
                case WAHOO_BLUEHR:
                    collection = Arrays.asList(Heartrate, FirmwareVersion);
                    break;
                case WAHOO_BLUESC:
                    collection = Arrays.asList(CrankRevs, WheelRevs, FirmwareVersion);
                    break;
                case WAHOO_TICKR_RUN:
                    // The TICKR's three capabilities plus running metrics, tap, connection,
                    // battery, debug and device info; RunCalibration is later removed if its flag
                    // is off.
                    collection = Arrays.asList(Heartrate, FirmwareVersion, FirmwareUpgrade,
                            RunCalibration, RunDistance, RunMotion, RunSmoothness, RunSpeed, RunStepRate, RunStride,
                            DeviceTap, Connection,
                            Battery, FirmwareDebug, DeviceInfo);
                    break;
                case WAHOO_TICKR_X:
                    // Fourteen entries; with the activity-control flag off the cached set has
                    // thirteen, and with all three flags off eleven.
                    collection = Arrays.asList(Heartrate, FirmwareVersion, FirmwareUpgrade, RunCalibration, RunDistance,
                            RunMotion, RunSmoothness, RunSpeed, RunStepRate, RunStride, CrankRevs,
                            ActivityDownload, ActivityControl, DeviceTap);
                    break;

                case WAHOO_RFLKT:
                    collection = Arrays.asList(Rflkt, ConfirmConnection, FirmwareVersion, FirmwareUpgrade);
                    break;
                case WAHOO_RFLKT_PLUS:
                    // The RFLKT's four capabilities plus elevation, environment, pressure and
                    // temperature.
                    collection = Arrays.asList(Rflkt, ConfirmConnection, FirmwareVersion, FirmwareUpgrade,
                            Elevation, Environment, PressureCapability, TemperatureCapability);
                    break;

                case WAHOO_RPM:
                    collection = Arrays.asList(FirmwareVersion, FirmwareUpgrade, CrankRevs);
                    break;
                case WAHOO_RPM_SPEED:
                    collection = Arrays.asList(FirmwareVersion, FirmwareUpgrade, WheelRevs);
                    break;

                case WAHOO_BALANCE:
                case WAHOO_BOLT:
                case WAHOO_BOLT_MINI:
                    // Several device groups map to an empty list; they get a cached empty set, not
                    // null.
                    collection = Arrays.asList();
                    break;

                case MAGELLAN_ECHO: // fall-thru
                case MAGELLAN_BOISE:
                    collection = Arrays.asList(Rflkt, ConfirmConnection);
                    break;

                case MIO_GLOBAL_ALPHA:
                    collection = Arrays.asList();
                    break;

                case TIMEX_M054:
                    collection = Arrays.asList(Rflkt, ConfirmConnection);
                    break;

                case CASIO_STB1000:
                    collection = Arrays.asList();
                    break;

                case STAGES_POWER:
                    collection = Arrays.asList(BikePower, CrankRevs, FirmwareVersion, FirmwareUpgrade);
                    break;

                case POWERTAP_P1_LEFT:
                case POWERTAP_P1_RIGHT:
                case POLAR_LOOK_KEO:
                    collection = Arrays.asList(BikePower, CrankRevs);
                    break;

                case CYCLEOPS_POWERCAL:
                case CYCLEOPS_POWERTAP:
                    collection = Arrays.asList();
                    break;

                case KINETIC_IN_RIDE:
                    collection = Arrays.asList(BikePower, BikeTorque, SpinDown, CrankRevs, WheelRevs);
                    break;

                case POLAR_RUN:
                    collection = Arrays.asList(Heartrate);
                    break;

                case CATEYE_HR:
                    collection = Arrays.asList(Heartrate);
                    break;
                case CATEYE_CSC:
                    collection = Arrays.asList();
                    break;

                case MI_COACH_HRM:
                    collection = Arrays.asList(Heartrate);
                    break;

                case GENERIC_HEARTRATE:
                    collection = Arrays.asList(Heartrate);
                    break;

                case GENERIC_BIKE_SPEED_CADENCE:
                    collection = Arrays.asList(WheelRevs, CrankRevs);
                    break;

                case TACX_SATORI:
                    collection = Arrays.asList(Battery,
                            BikePedalPowerBalance,
                            BikePedalPowerContribution,
                            BikePower,
                            BikeTorque,
                            Connection,
                            CrankRevs,
                            DeviceInfo,
                            WheelRevs
                    );
                    break;

                case GENERIC_BIKE_CADENCE: // fall-thru
                case GENERIC_BIKE_SPEED:
                    collection = Arrays.asList();
                    break;

                case GENERIC_FOOTPOD:
                    collection = Arrays.asList(RunDistance, RunSpeed, RunStepRate, RunSteps, RunStride);
                    break;

                case GENERIC_BIKE_POWER:
                    collection = Arrays.asList(BikePower);
                    break;

                case SHIMANO_DI2:
                    collection = Arrays.asList();
                    break;

                case NORDIC_DFU_MODE:
                    collection = Arrays.asList();
                    break;

                case POWER_BEAM_PRO_BT:
                    collection = Arrays.asList();
                    break;

                case PEAR_HRM:
                    collection = Arrays.asList();
                    break;

                case Viiiiva4iiii:
                    collection = Arrays.asList(Heartrate);
                    break;

                case SCOSCHE_SPEED_CADENCE:
                    collection = Arrays.asList(CrankRevs, WheelRevs);
                    break;
                case BEETS_BLU: // fall-thru
                case SCOSCHE_HRM:
                case SLEEP_RATE_HR:
                case SMART_EASE_HR:
                    collection = Arrays.asList(Heartrate);
                    break;

                case SPREE_FITNESS_MONITOR:
                    collection = Arrays.asList();
                    break;

                case GENERIC_MUSCLE_OXYGEN: // fall-thru
                case GENERIC_GEAR_SELECTION:
                    collection = Arrays.asList();
                    break;


                case GENERIC_FITNESS_EQUIPMENT:
                    collection = Arrays.asList(CapabilityType.FirmwareUpgrade,
                            FirmwareVersion,
                            Connection,
                            FESensorInput,
                            DeviceInfo,
                            FEType,
                            FEState,
                            FEStateName,
                            FEProgramName,
                            FEMeasurement,
                            Heartrate,
                            FEUserDataControlPoint
                    );
                    break;

                // Internal sensors get nothing from this table; the internal connection classes
                // list their own built-in capabilities.
                case INTERNAL_TEMPERATURE: // fall-thru
                case INTERNAL_BAROMETER: // fall-thru
                case INTERNAL_GPS: // fall-thru
                case INTERNAL_ACCELEROMETER:
                    collection = Arrays.asList();
                    break;

                case ANCS:
                    collection = Arrays.asList();
                    break;

                default:
                    // Any ProductType constant without a case fails here on first lookup, so a new
                    // constant needs an entry.
                    throw new AssertionError("Unexpected enum constant " + type);
            }

            // Arrays.asList lists cannot shrink, so the copy is needed before the removals below;
            // the HashSet also drops any repeated entry.
            collection = new HashSet<>(collection); // make mutable

            // Drop capabilities whose feature is switched off
            if (!FeatureSupport.isEnabled(FeatureSupport.Feature.CAPABILITY_ACTIVITY_CONTROL))
                collection.remove(ActivityControl);
            if (!FeatureSupport.isEnabled(FeatureSupport.Feature.CAPABILITY_ACTIVITY_DOWNLOAD))
                collection.remove(ActivityDownload);
            if (!FeatureSupport.isEnabled(FeatureSupport.Feature.CAPABILITY_RUN_CALIBRATION))
                collection.remove(RunCalibration);

            // The stored set is the one returned, so a caller that changes it changes every later
            // result for that type.
            CAPABILITIES_BY_DEVICE.put(type, collection);
        }
        return collection;
    }
}
