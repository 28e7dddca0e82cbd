/*
 * Serves two roles: the enums and id arrays describe equipment models and sensor types, and the
 * abstract class is the base of one connected trainer. A subclass implements readSensors,
 * startDevice and stopDevice, and feeds readings in through setFeatureValue, updateFromSpeed or
 * emitSample. These keep the last values and pass a DeviceMessage to the single ConnectionListener
 * set by setListener, which the notify methods also use for pause, halt, auto start and stop,
 * status and feature events. stableTicks, driven by isStale and idle through updateStableTicks or
 * the ticker, decides whether emitSample sends a full sample or a reduced one.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Membership lists of model ids; a model declared in EquipmentModel is only covered by a check
 * against one of these arrays if its id is also listed here.
 */
public abstract class Trainer {
    /**
     * Each array is built from the enum ids when Trainer is initialized, so renumbering a constant
     * in EquipmentModel carries over; this one holds 17 to 21.
     */
    public static final int[] iconsoleIds = new int[]{
            EquipmentModel.ICONSOLE_GENERIC.id,
            EquipmentModel.ICONSOLE_PLUS_BIKING.id,
            EquipmentModel.ICONSOLE_PLUS_ELLIPTICAL.id,
            EquipmentModel.ICONSOLE_IBIKING.id,
            EquipmentModel.ICONSOLE_IRUNNING.id,
    };
    /**
     * Holds 6, 7, 8, 9 and 30: the rowing machine's id lies apart from the others, so a range test
     * of 6 to 9 would not match it.
     */
    public static final int[] bhIds = new int[]{
            EquipmentModel.BH_GENERIC.id,
            EquipmentModel.BH_BIKE.id,
            EquipmentModel.BH_ELLIPTICAL.id,
            EquipmentModel.BH_TREADMILL.id,
            EquipmentModel.BH_ROWING_MACHINE.id,
    };
    /**
     * Holds 16, 22, 23 and 24; the last is the footpod model whose equipment type is TYPE_BIKE
     * rather than TYPE_STRIDE.
     */
    public static final int[] btleFootpodIds = new int[]{
            EquipmentModel.BTLE_FOOTPOD_GENERIC.id,
            EquipmentModel.BTLE_FOOTPOD_TREADMILL.id,
            EquipmentModel.BTLE_FOOTPOD_SPECIFIC_TREADMILL.id,
            EquipmentModel.BTLE_FOOTPOD_SPECIFIC_BIKE.id,
    };

    /**
     * Holds 26 to 29 and 35, with the generic model 26 included alongside the typed ones.
     */
    public static final int[] kettlerIds = new int[]{
            EquipmentModel.KETTLER_GENERIC.id,
            EquipmentModel.KETTLER_BIKE.id,
            EquipmentModel.KETTLER_ROWING_MACHINE.id,
            EquipmentModel.KETTLER_TREADMILL.id,
            EquipmentModel.KETTLER_ELLIPTICAL.id,
    };

    /**
     * Holds constants rather than ids, unlike the arrays above; isBitgymType tests the same four
     * models by id instead of scanning this array.
     */
    public static final EquipmentModel[] bitgymModels = new EquipmentModel[]{
            EquipmentModel.BITGYM_BIKE,
            EquipmentModel.BITGYM_ELLIPTICAL,
            EquipmentModel.BITGYM_TREADMILL,
            EquipmentModel.BITGYM_ROWING_MACHINE,
    };

    /**
     * Each id and key matches the EquipmentModel constant of the same name, so either enum can
     * resolve the same stored id.
     */
    public enum SensorType {
        BTLE_BIKE_SPEED_CADENCE(1, "bikeSpeedCadence", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_9, true),
        BTLE_BIKE_CADENCE(3, "bikeCadence", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_9, true),
        BTLE_BIKE_POWER(14, "btleBikePower", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_9, true),
        /**
         * Id 2 has no EquipmentModel constant, so usesBluetooth finds it only in the SensorType
         * pass, where BTLE makes the answer true.
         */
        BTLE_HEARTRATE_BELT(2, "btleHeartRate", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_9, true),
        /**
         * The only sensor type with primary false, matching its EquipmentModel counterpart.
         */
        ANT_PLUS_BIKE_CADENCE(12, "antPlusBikeCadence", EquipmentType.TYPE_BIKE, ProtocolType.ANTPLUS, BrandCode.BRAND_2, false),
        ANT_PLUS_BIKE_SPEED_CADENCE(13, "antPlusBikeSpeedCadence", EquipmentType.TYPE_BIKE, ProtocolType.ANTPLUS, BrandCode.BRAND_2, true),
        ANT_PLUS_BIKE_POWER(15, "antPlusBikePower", EquipmentType.TYPE_BIKE, ProtocolType.ANTPLUS, BrandCode.BRAND_2, true),
        /**
         * Id 25 also has no EquipmentModel counterpart.
         */
        ANT_PLUS_HEARTRATE_BELT(25, "antPlusHeartRate", EquipmentType.TYPE_BIKE, ProtocolType.ANTPLUS, BrandCode.BRAND_2, true);

        /**
         * selected is the only field not taken from the constructor's arguments, and it starts
         * false for every constant.
         */
        public int id;
        public String key;
        private EquipmentType equipmentType;
        public ProtocolType protocol;
        private int brandCode;
        private boolean primary;
        public boolean selected;

        private SensorType(int id, String key, EquipmentType equipmentType, ProtocolType protocol, int brandCode, boolean primary) {
            this.id = id;
            this.key = key;
            this.equipmentType = equipmentType;
            this.protocol = protocol;
            this.brandCode = brandCode;
            this.primary = primary;
            this.selected = false;
        }
    }

    /**
     * Ids and keys are not unique: BLE_BIKE_SPEED_CADENCE, BLE_BIKE_SPEED and BLE_BIKE_CADENCE all
     * use 37, and "bikeSpeedCadence" and "bikeCadence" appear twice. A search over values() by id
     * or key stops at whichever comes first in declaration order.
     */
    public enum EquipmentModel {
        /**
         * Constants are not in id order, so neither ordinal() nor an index into values() gives a
         * model's id; lookups must compare the id field.
         */
        ANT_QUBO_DIGITAL(4, "eliteDigital", EquipmentType.TYPE_BIKE, ProtocolType.ANT, BrandCode.BRAND_2, true, false),
        BTLE_BIKE_SPEED_CADENCE(1, "bikeSpeedCadence", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_9, true, false),
        BTLE_BIKE_CADENCE(3, "bikeCadence", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_9, true, false),
        BTLE_BIKE_SPEED(53, "btleBikeSpeed", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_9, true, false),
        BTLE_BIKE_POWER(14, "btleBikePower", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_9, true, false),
        BTLE_FOOTPOD_GENERIC(16, "btleFootpodGeneric", EquipmentType.TYPE_STRIDE, ProtocolType.BTLE, BrandCode.BRAND_16, false, true),
        BTLE_FOOTPOD_TREADMILL(22, "btleFootpodTreadmill", EquipmentType.TYPE_STRIDE, ProtocolType.BTLE, BrandCode.BRAND_16, false, false),
        BTLE_FOOTPOD_SPECIFIC_TREADMILL(23, "btleSpecificFootpodTreadmill", EquipmentType.TYPE_STRIDE, ProtocolType.BTLE, BrandCode.BRAND_16, false, true),
        BTLE_FOOTPOD_SPECIFIC_BIKE(24, "btleSpecificFootpodBike", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_16, false, true),
        /**
         * Id 0 belongs to this model, so 0 cannot act as a no-model marker in id lookups.
         */
        BTLE_KICKR(0, "kickr", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_9, true, false),
        /**
         * This model, SMARTHOME, FEC_BIKE and ANT_QUBO_DIGITAL are each the only model with their
         * protocol, so the protocol alone identifies them.
         */
        COMPU_TRAINER(5, "compuTrainer", EquipmentType.TYPE_BIKE, ProtocolType.COMPU_TRAINER, BrandCode.BRAND_17, true, false),
        /**
         * The generic flag and TYPE_NONE do not always go together: BLE_GENERIC is TYPE_BIKE, and
         * three footpod models, two of them specific, are generic with TYPE_STRIDE or TYPE_BIKE.
         */
        BH_GENERIC(6, "bhGeneric", EquipmentType.TYPE_NONE, ProtocolType.BT, BrandCode.BRAND_5, false, true),
        BH_BIKE(7, "bhBike", EquipmentType.TYPE_BIKE, ProtocolType.BT, BrandCode.BRAND_5, false, false),
        BH_ELLIPTICAL(8, "bhElliptical", EquipmentType.TYPE_ELLIPTICAL, ProtocolType.BT, BrandCode.BRAND_5, false, false),
        BH_TREADMILL(9, "bhTreadmill", EquipmentType.TYPE_TREADMILL, ProtocolType.BT, BrandCode.BRAND_5, false, false),
        /**
         * Its key keeps a different prefix from its bh siblings, so a lookup by key must use this
         * exact string.
         */
        BH_ROWING_MACHINE(30, "btPafersRowingMachine", EquipmentType.TYPE_ROWING_MACHINE, ProtocolType.BT, BrandCode.BRAND_5, false, false),
        SMARTHOME(10, "smartHome", EquipmentType.TYPE_BIKE, ProtocolType.SMARTHOME, BrandCode.BRAND_18, false, false),
        FEC_BIKE(11, "fecBike", EquipmentType.TYPE_BIKE, ProtocolType.FEC, BrandCode.BRAND_2, true, false),
        ANT_PLUS_BIKE_CADENCE(12, "antPlusBikeCadence", EquipmentType.TYPE_BIKE, ProtocolType.ANTPLUS, BrandCode.BRAND_2, false, false),
        ANT_PLUS_BIKE_SPEED(54, "antPlusBikeSpeed", EquipmentType.TYPE_BIKE, ProtocolType.ANTPLUS, BrandCode.BRAND_2, false, false),
        ANT_PLUS_BIKE_SPEED_CADENCE(13, "antPlusBikeSpeedCadence", EquipmentType.TYPE_BIKE, ProtocolType.ANTPLUS, BrandCode.BRAND_2, true, false),
        ANT_PLUS_BIKE_POWER(15, "antPlusBikePower", EquipmentType.TYPE_BIKE, ProtocolType.ANTPLUS, BrandCode.BRAND_2, true, false),
        ICONSOLE_GENERIC(17, "iConsoleGeneric", EquipmentType.TYPE_NONE, ProtocolType.BT, BrandCode.BRAND_6, false, true),
        ICONSOLE_PLUS_BIKING(18, "iConsolePlusBiking", EquipmentType.TYPE_BIKE, ProtocolType.BT, BrandCode.BRAND_6, false, false),
        ICONSOLE_PLUS_ELLIPTICAL(19, "iConsolePlusElliptical", EquipmentType.TYPE_ELLIPTICAL, ProtocolType.BT, BrandCode.BRAND_6, false, false),
        ICONSOLE_IBIKING(20, "iConsoleIBiking", EquipmentType.TYPE_BIKE, ProtocolType.BT, BrandCode.BRAND_6, false, false),
        ICONSOLE_IRUNNING(21, "iConsoleIRunning", EquipmentType.TYPE_TREADMILL, ProtocolType.BT, BrandCode.BRAND_6, false, false),
        /**
         * Id 63 is not in iconsoleIds, so a check against that array does not match this model.
         */
        ICONSOLE_TREADMILL_DKN(63, "btIconsoleDKNTreadmill", EquipmentType.TYPE_TREADMILL, ProtocolType.BT, BrandCode.BRAND_6, false, false),
        KETTLER_GENERIC(26, "btKettlerGeneric", EquipmentType.TYPE_NONE, ProtocolType.BT, BrandCode.BRAND_7, false, true),
        /**
         * The only BT-protocol model with primary true.
         */
        KETTLER_BIKE(27, "btKettlerBike", EquipmentType.TYPE_BIKE, ProtocolType.BT, BrandCode.BRAND_7, true, false),
        KETTLER_ROWING_MACHINE(28, "btKettlerRowingMachine", EquipmentType.TYPE_ROWING_MACHINE, ProtocolType.BT, BrandCode.BRAND_7, false, false),
        KETTLER_TREADMILL(29, "btKettlerTreadmill", EquipmentType.TYPE_TREADMILL, ProtocolType.BT, BrandCode.BRAND_7, false, false),
        KETTLER_ELLIPTICAL(35, "btKettlerElliptical", EquipmentType.TYPE_ELLIPTICAL, ProtocolType.BT, BrandCode.BRAND_7, false, false),
        BITGYM_BIKE(31, "bitgymBike", EquipmentType.TYPE_BIKE, ProtocolType.BITGYM, BrandCode.BRAND_3, false, false),
        BITGYM_ELLIPTICAL(32, "bitgymElliptical", EquipmentType.TYPE_ELLIPTICAL, ProtocolType.BITGYM, BrandCode.BRAND_3, false, false),
        BITGYM_TREADMILL(33, "bitgymTreadmill", EquipmentType.TYPE_TREADMILL, ProtocolType.BITGYM, BrandCode.BRAND_3, false, false),
        BITGYM_ROWING_MACHINE(34, "bitgymRowingMachine", EquipmentType.TYPE_ROWING_MACHINE, ProtocolType.BITGYM, BrandCode.BRAND_3, false, false),
        BLE_GENERIC(36, "bleGeneric", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_8, false, true),
        BLE_BIKE_SPEED_CADENCE(37, "bikeSpeedCadence", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_8, false, false),
        /**
         * Traced through a first-match search: id 37 resolves to BLE_BIKE_SPEED_CADENCE, and the
         * key "bikeSpeed" reaches this constant, but "bikeSpeedCadence" and "bikeCadence" resolve
         * to the earlier BTLE constants with ids 1 and 3.
         */
        BLE_BIKE_SPEED(37, "bikeSpeed", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_8, false, false),
        BLE_BIKE_CADENCE(37, "bikeCadence", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_8, false, false),
        BLE_PAFERS_GENERIC(43, "btlePafersGeneric", EquipmentType.TYPE_NONE, ProtocolType.BTLE, BrandCode.BRAND_10, false, true),
        BLE_PAFERS_BIKE(44, "btlePafersBike", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_10, false, false),
        BLE_PAFERS_ELLIPTICAL(45, "btlePafersElliptical", EquipmentType.TYPE_ELLIPTICAL, ProtocolType.BTLE, BrandCode.BRAND_10, false, false),
        BLE_PAFERS_TREADMILL(46, "btlePafersTreadmill", EquipmentType.TYPE_TREADMILL, ProtocolType.BTLE, BrandCode.BRAND_10, false, false),
        BLE_PAFERS_ROWING_MACHINE(47, "btlePafersRowingMachine", EquipmentType.TYPE_ROWING_MACHINE, ProtocolType.BTLE, BrandCode.BRAND_10, false, false),
        BLE_ICONSOLE_PLUS(38, "btleIconsoleBike", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_11, false, false),
        BLE_ICONSOLE_PLUS_ELLIPTICAL(55, "btleIconsoleElliptical", EquipmentType.TYPE_ELLIPTICAL, ProtocolType.BTLE, BrandCode.BRAND_11, false, false),
        BLE_ICONSOLE_IRUNNING_PLUS(57, "btleIconsoleTreadmill", EquipmentType.TYPE_TREADMILL, ProtocolType.BTLE, BrandCode.BRAND_11, false, false),
        BLE_ENDEX_GENERIC(39, "btleEndexGeneric", EquipmentType.TYPE_NONE, ProtocolType.BTLE, BrandCode.BRAND_12, false, true),
        BLE_ENDEX_BIKE(40, "btleEndexBike", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_12, false, false),
        BLE_ENDEX_ELLIPTICAL(56, "btleEndexElliptical", EquipmentType.TYPE_ELLIPTICAL, ProtocolType.BTLE, BrandCode.BRAND_12, false, false),
        BLE_KETTLER_GENERIC(41, "btleKettlerGeneric", EquipmentType.TYPE_NONE, ProtocolType.BTLE, BrandCode.BRAND_13, false, true),
        BLE_KETTLER_BIKE(42, "btleKettlerBike", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_13, false, false),
        BLE_KETTLER_ELLIPTICAL(62, "btleKettlerElliptical", EquipmentType.TYPE_ELLIPTICAL, ProtocolType.BTLE, BrandCode.BRAND_13, false, false),
        BLE_SUNWAY_GENERIC(48, "btleSunwayGeneric", EquipmentType.TYPE_NONE, ProtocolType.BTLE, BrandCode.BRAND_14, false, true),
        BLE_SUNWAY_TREADMILL(51, "btleSunwayTreadmill", EquipmentType.TYPE_TREADMILL, ProtocolType.BTLE, BrandCode.BRAND_14, false, false),
        BLE_KINETIC_BIKE_SENSOR(58, "btleKineticInRide", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_15, false, false),
        BLE_KINETIC_BIKE_SMART(59, "btleKineticSmartControl", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_15, false, false),
        BLE_FTMS_BIKE(60, "btleFitnessMachineBike", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_8, false, false),
        BLE_CICLOTTE_BIKE(61, "btleCiclotteBike", EquipmentType.TYPE_BIKE, ProtocolType.BTLE, BrandCode.BRAND_8, false, false);

        public int id;
        public String key;
        public EquipmentType equipmentType;
        public int brandCode;
        public ProtocolType protocol;
        public boolean primary;
        public boolean generic;

        private EquipmentModel(int id, String key, EquipmentType equipmentType, ProtocolType protocol, int brandCode, boolean primary, boolean generic) {
            this.id = id;
            this.key = key;
            this.equipmentType = equipmentType;
            this.protocol = protocol;
            this.brandCode = brandCode;
            this.primary = primary;
            this.generic = generic;
        }

        /**
         * TYPE_NONE and TYPE_STRIDE fall through to default, so generic and footpod models get the
         * bike label.
         */
        public final int getTypeId() {
            switch (equipmentType) {
                case TYPE_BIKE:
                default:
                    return R.string.equipmentTypeBike;
                case TYPE_ELLIPTICAL:
                    return R.string.equipmentTypeElliptical;
                case TYPE_ROWING_MACHINE:
                    return R.string.equipmentTypeRowingMachine;
                case TYPE_TREADMILL:
                    return R.string.equipmentTypeTreadmill;
            }
        }
    }

    /**
     * BRAND_1 to BRAND_18 are blank finals set in the static block, so they are not compile-time
     * constants: they cannot appear as switch case labels and are read at run time rather than
     * inlined into other classes.
     */
    public static final class BrandCode {
        public static final int BRAND_1;
        public static final int BRAND_2;
        public static final int BRAND_3;
        public static final int BRAND_4;
        public static final int BRAND_5;
        public static final int BRAND_6;
        public static final int BRAND_7;
        public static final int BRAND_8;
        public static final int BRAND_9;
        public static final int BRAND_10;
        public static final int BRAND_11;
        public static final int BRAND_12;
        public static final int BRAND_13;
        public static final int BRAND_14;
        public static final int BRAND_15;
        public static final int BRAND_16;
        public static final int BRAND_17;
        public static final int BRAND_18;

        private static final int[] BRANDS;

        static {
            BRAND_1 = 1;
            BRAND_2 = 2;
            BRAND_3 = 3;
            BRAND_4 = 4;
            BRAND_5 = 5;
            BRAND_6 = 6;
            BRAND_7 = 7;
            BRAND_8 = 8;
            BRAND_9 = 9;
            BRAND_10 = 10;
            BRAND_11 = 11;
            BRAND_12 = 12;
            BRAND_13 = 13;
            BRAND_14 = 14;
            BRAND_15 = 15;
            BRAND_16 = 16;
            BRAND_17 = 17;
            BRAND_18 = 18;
            // The definite-assignment rule requires every BRAND_n to be assigned before this line
            // reads it.
            BRANDS = new int[]{BRAND_1, BRAND_2, BRAND_3, BRAND_4, BRAND_5, BRAND_6, BRAND_7, BRAND_8, BRAND_9, BRAND_10, BRAND_11, BRAND_12, BRAND_13, BRAND_14, BRAND_15, BRAND_16, BRAND_17, BRAND_18};
        }

        /**
         * Protected in a final class, so only this class and code in the same package can call it.
         */
        protected BrandCode() {
        }

        /**
         * Returns a copy, so callers cannot change the shared table.
         */
        public static int[] getBrands() {
            return (int[]) BRANDS.clone();
        }
    }

    public enum ProtocolType {
        /**
         * An icon value of 0 means no drawable. BT reuses the BTLE icon.
         */
        NONE(0),
        ANT(R.drawable.ic_protocol_ant),
        ANTPLUS(R.drawable.ic_protocol_ant_plus),
        BTLE(R.drawable.ic_protocol_btle),
        BT(R.drawable.ic_protocol_btle),
        COMPU_TRAINER(R.drawable.ic_protocol_compu_trainer),
        SMARTHOME(R.drawable.ic_protocol_smarthome),
        FEC(R.drawable.ic_protocol_fec),
        /**
         * BITGYM shows a camera drawable rather than a protocol icon.
         */
        BITGYM(R.drawable.ic_front_camera);

        public int iconRes;

        private ProtocolType(int iconRes) {
            this.iconRes = iconRes;
        }
    }

    /**
     * In this class only getTypeId switches on these values; usesBluetooth decides by protocol
     * alone.
     */
    public enum EquipmentType {
        TYPE_NONE,
        TYPE_BIKE,
        TYPE_ELLIPTICAL,
        TYPE_ROWING_MACHINE,
        TYPE_TREADMILL,
        TYPE_STRIDE
    }

    public enum MetricType {
        SPEED,
        CADENCE,
        POWER
    }

    /**
     * MODE_NONE and MODE_0 are compile-time constants, while MODE_1 to MODE_4 are set in the
     * static block; getModes returns only those four, leaving out -1 and 0.
     */
    public static final class ResolutionMode {
        public static final int MODE_NONE = -1;
        public static final int MODE_0 = 0;
        public static final int MODE_1;
        public static final int MODE_2;
        public static final int MODE_3;
        public static final int MODE_4;
        private static final int[] MODES;

        static {
            MODE_1 = 1;
            MODE_2 = 2;
            MODE_3 = 3;
            MODE_4 = 4;
            MODES = new int[]{MODE_1, MODE_2, MODE_3, MODE_4};
        }

        /**
         * As with BrandCode, only this class and code in the same package can call it.
         */
        protected ResolutionMode() {
        }

        /**
         * Returns a copy, so callers cannot change the shared table.
         */
        public static int[] getModes() {
            return (int[]) MODES.clone();
        }
    }

    public enum BrakeMode {
        BRAKE,
        TARGET_POWER
    }

    /**
     * Ids 0 to 3 follow declaration order, so ordinal() equals id for every bike type; label is a
     * key string and bikeTypeRes the display string resource. Only MOUNTAIN_BIKE differs in the
     * last factor.
     */
    public enum BikeType {
        TRI_BIKE(0, "triathlonBike", R.string.bikeTypeTriBike, 0.3457f, 0.0033f),
        ROAD_BIKE_IN_DROPS(1, "roadBikeInDrops", R.string.bikeTypeRoadBikeInDrops, 0.416f, 0.0033f),
        ROAD_BIKE(2, "roadBike", R.string.bikeTypeRoadBike, 0.6f, 0.0033f),
        MOUNTAIN_BIKE(3, "mountainBike", R.string.bikeTypeMountainBike, 0.7f, 0.0046f);

        public int id;
        public String label;
        public int bikeTypeRes;
        public float rollingResistance;
        public float airResistance;

        private BikeType(int id, String label, int bikeTypeRes, float rollingResistance, float airResistance) {
            this.id = id;
            this.label = label;
            this.bikeTypeRes = bikeTypeRes;
            this.rollingResistance = rollingResistance;
            this.airResistance = airResistance;
        }
    }

    public enum Feature {
        FEATURE_CADENCE,
        FEATURE_CALORIE,
        FEATURE_DISTANCE,
        FEATURE_HEART_RATE,
        FEATURE_POWER,
        FEATURE_SLOPE,
        FEATURE_SPEED,
        FEATURE_PERCENTAGE_COMPLETE,
        FEATURE_LEVEL,
        FEATURE_TICKS
    }

    /**
     * Static, so it names Trainer itself, not the running subclass.
     */
    private static final String TAG = Trainer.class.getSimpleName();

    // Looks the id up among equipment models first, then among sensor types
    public static boolean usesBluetooth(int equipmentTypeId) {
        // An unknown id gives false. When a model matches but is not BT or BTLE, the sensor types
        // are still searched. Because ids 1, 3, 14, 12, 13 and 15 exist in both enums with the
        // same protocol, the answer is the same either way.
        boolean usesBt = false;
        EquipmentModel[] equipmentArr = EquipmentModel.values();
        int len = equipmentArr.length;
        for (int i = 0; i < len; i++) {
            EquipmentModel e = equipmentArr[i];
            // On a duplicate id such as 37, the first model in declaration order decides.
            if (equipmentTypeId == e.id) {
                // BT and BTLE both count as Bluetooth here; ANT, ANTPLUS, FEC and the other
                // protocols give false.
                usesBt = e.protocol == ProtocolType.BT || e.protocol == ProtocolType.BTLE;
                break;
            }
        }
        if (!usesBt) {
            SensorType[] sensorArr = SensorType.values();
            for (SensorType s : sensorArr) {
                if (equipmentTypeId == s.id) {
                    // For id 25 no model matches, ANT_PLUS_HEARTRATE_BELT does, and its ANTPLUS
                    // protocol gives false.
                    return s.protocol == ProtocolType.BT || s.protocol == ProtocolType.BTLE;
                }
            }
        }
        // Reached with true only when a model matched as BT or BTLE; otherwise neither enum
        // matched, and the result is false.
        return usesBt;
    }

    public static boolean isBitgymType(int type) {
        // Compares the four ids 31 to 34 directly, which gives the same answer as a scan of
        // bitgymModels.
        return type == EquipmentModel.BITGYM_BIKE.id
                || type == EquipmentModel.BITGYM_ELLIPTICAL.id
                || type == EquipmentModel.BITGYM_ROWING_MACHINE.id
                || type == EquipmentModel.BITGYM_TREADMILL.id;
    }

    /**
     * Changed in this class only by setTrainerType.
     */
    protected int trainerType;
    /**
     * Starts at ResolutionMode.MODE_1 from the constructor and is returned by getSourceType; no
     * method here changes it.
     */
    protected int sourceType;
    /**
     * power and cadence are not assigned in this class; getPower returns power as it stands, 0
     * unless a subclass assigns it.
     */
    protected float power;
    protected float cadence;
    /**
     * Returned by isConnected; this class never assigns it, so it reads false until a subclass
     * sets it.
     */
    protected boolean connected;
    protected EquipmentType equipmentType;
    /**
     * Starts true; clearFirstRun is the only method here that sets it false, and none sets it
     * back.
     */
    protected boolean firstRun = true;
    /**
     * Overwritten by each emitSample call; after updateFromSpeed, lastCadence holds the slope it
     * was given, since slope is passed in the cadence position.
     */
    protected float lastPower = 0.0f;
    protected float lastCadence = 0.0f;
    /**
     * Starts at -1, so the first FEATURE_SLOPE value moves -1 into previousSlope; speed and heart
     * rate start at 0 and move 0 instead.
     */
    protected float slope = -1.0f;
    protected float previousSlope = 0.0f;
    /**
     * Taken when the field initializers run at construction, in wall-clock milliseconds.
     */
    protected long startTimeMillis = System.currentTimeMillis();
    protected float speed = 0.0f;
    protected float previousSpeed = 0.0f;
    protected float heartRate = 0.0f;
    protected float previousHeartRate = 0.0f;
    /**
     * The constructor maps every Feature to false, so setFeatureValue ignores all values until an
     * entry here is set to true.
     */
    protected Map<Feature, Boolean> featureEnabled = new HashMap();
    protected Map<Feature, Boolean> featureDefaults = new HashMap();
    /**
     * Single receiver for samples and events; each notify method and emitSample check it for null,
     * so with none set, events and samples are dropped.
     */
    protected ConnectionListener listener = null;
    protected boolean started = false;
    public boolean paused = false;
    /**
     * Profile defaults, replaced all together by setUserProfile.
     */
    protected int age = 30;
    protected int heightCm = 175;
    protected boolean male = true;
    protected int maxHeartRate = 85;
    /**
     * Default 10 until setLimits replaces it.
     */
    protected int resistanceLevels = 10;
    /**
     * Both stay -1 until setLimits supplies values.
     */
    protected float minPower = -1.0f;
    protected float maxPower = -1.0f;
    /**
     * Default circumference until setLimits sets it together with the power range and level count.
     */
    protected float wheelCircumference = 2096.0f;
    protected float offset = 0.0f;
    /**
     * Changed in steps of one by incrementLevel and decrementLevel and set back to its start value
     * 0 by resetLevel.
     */
    protected float level = 0.0f;
    /**
     * ratio and maxSpeed are returned by getRatio and getMaxSpeed; no method here changes them
     * from 1 and 16.
     */
    protected float ratio = 1.0f;
    protected float maxSpeed = 16.0f;
    /**
     * Both start at -1, and getTargetPower returns targetPower as is, so a caller sees -1 until it
     * is assigned.
     */
    protected float targetSpeed = -1.0f;
    protected float targetPower = -1.0f;
    /**
     * Stored by reference in setPowerZones, so later changes to the caller's list show in
     * selectPowerZone.
     */
    protected List<PowerCurve> powerZones = null;
    /**
     * With currentZone 0 and previousZone -1 at start, the first selectPowerZone call with two or
     * more zones always returns a zone.
     */
    protected int currentZone = 0;
    protected int previousZone = -1;
    /**
     * Nothing in this class assigns it, so the shift emitSample applies stays 0.
     */
    private int timeOffset = 0;
    /**
     * Starts true and is returned by isReady; no method here clears it.
     */
    protected boolean ready = true;
    protected boolean autoControl = true;
    /**
     * efficiency and specificHeat scale the base energy term of updateFromSpeed, and gravity the
     * climbing term; all three are private and fixed here.
     */
    private float efficiency = 1.0f;
    private float specificHeat = 4.18f;
    private float gravity = 9.81f;
    /**
     * Speed from the previous updateFromSpeed call, 0 before the first; both energy terms use the
     * change from it.
     */
    private float lastReading = 0.0f;
    private float userWeight = 0.0f;
    private Context context;
    private ScheduledExecutorService scheduler;
    protected Runnable ticker;
    /**
     * False from the constructor and never set true in this class; while false, isStale returns
     * false, so only idle can make a tick qualify.
     */
    protected boolean active;
    /**
     * Starts as BRAKE in the constructor; setBrakeMode replaces it.
     */
    protected BrakeMode brakeMode;
    /**
     * Stays between -1 and 1: the constructor starts it at -1 and resetTimers at 0, and both
     * update paths either add one and cap at 1 or reset it.
     */
    private int stableTicks;
    private final int updateInterval;
    protected long lastTimestamp;
    protected long lastUpdateSecond;
    protected long lastPowerTime;
    /**
     * Together with active and isStable, selects the reduced sample form in emitSample.
     */
    public boolean sensorReady;
    protected boolean stopped;
    protected boolean manualOverride;
    protected boolean calibrating;
    /**
     * Counts as a qualifying tick for stableTicks just as staleness does, even while active is
     * false.
     */
    protected boolean idle;
    /**
     * Weight is read as an int preference "weight" and defaults to 70 when absent. Until this
     * runs, userWeight is 0, and updateFromSpeed then always reports zero energy.
     */
    public final void loadUserWeight(Context context) {
        this.context = context;
        // SharedPreferences.getInt throws ClassCastException if "weight" is stored with another
        // type, such as a float or a string.
        this.userWeight = (float) PreferenceManager.getDefaultSharedPreferences(this.context).getInt("weight", 70);
        new StringBuilder("userWeight set to ").append(this.userWeight);
    }

    public final EquipmentType getEquipmentType() {
        return this.equipmentType;
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * Replaces any earlier listener; only one receives events at a time.
     */
    public final void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * After this, emitSample still updates lastPower and lastCadence but sends nothing.
     */
    public final void clearListener() {
        this.listener = null;
    }

    public void setFeatureValue(Feature name, float value) {
        // The unboxing relies on the constructor having put every Feature into the map. A null
        // name throws NullPointerException here. Only speed, heart rate and slope are stored, and
        // each keeps its prior value before being overwritten; other features are ignored.
        if (this.featureEnabled.get(name)) {
            // For example, speed values 10 then 12 leave previousSpeed 10 and speed 12.
            switch (name) {
                case FEATURE_SPEED:
                    this.previousSpeed = this.speed;
                    this.speed = value;
                    break;
                case FEATURE_HEART_RATE:
                    this.previousHeartRate = this.heartRate;
                    this.heartRate = value;
                    break;
                case FEATURE_SLOPE:
                    this.previousSlope = this.slope;
                    this.slope = value;
                    break;
            }
        }
    }

    public final boolean isFeatureEnabled(Feature name) {
        // Never null for a non-null name, because the constructor fills the map with false for
        // every Feature.
        return this.featureEnabled.get(name);
    }

    public final void setPowerZones(List<PowerCurve> zones) {
        this.powerZones = zones;
    }

    // Returns the zone containing the value, or null when it has not changed since the last call
    public final PowerCurve selectPowerZone(float heartRate) {
        // Needs at least two zones; with zero or one zone this always returns null. A zone matches
        // when lowerBound < value <= upperBound. For example, with zones (0,100] and (100,150],
        // 120 selects index 1 and 100 selects index 0.
        if (this.powerZones != null && this.powerZones.size() > 1) {
            // The loop stops at the first zone that matches, so with overlapping zones the lower
            // index wins.
            for (int i = 0; i < this.powerZones.size(); i++) {
                // When no zone matches, currentZone keeps its last value, initially 0, so an
                // out-of-range value can still return zone 0 on the first call.
                if (heartRate > this.powerZones.get(i).lowerBound && heartRate <= this.powerZones.get(i).upperBound) {
                    this.currentZone = i;
                    break;
                }
            }
            // Compared even when no zone matched this time, so a value outside every zone right
            // after a match returns null.
            if (this.previousZone == this.currentZone) {
                return null;
            }
            // resetZone sets previousZone back to -1, so the next call returns the current zone
            // even if it has not changed.
            this.previousZone = this.currentZone;
            // With zones (0,100] and (100,150], values 120 then 130 return zone 1 and then null,
            // since the zone index stayed 1.
            return this.powerZones.get(this.currentZone);
        }
        return null;
    }

    /**
     * Empty here, as are onReset, onUpdate, onSlopeChanged and onPowerChanged; nothing in this
     * class calls them.
     */
    public void onStart() {
    }

    /**
     * Only clears paused; unlike pause, unpause and halt, it tells the listener nothing.
     */
    public void resume() {
        this.paused = false;
    }

    public void onReset() {
    }

    /**
     * Takes the values as given, with no range checks.
     */
    public final void setUserProfile(int age, int heightCm, boolean male, int maxHeartRate) {
        this.age = age;
        this.heightCm = heightCm;
        this.male = male;
        this.maxHeartRate = maxHeartRate;
    }

    /**
     * Replaces the -1 power defaults, the default circumference and the level count with the
     * values given, without checks.
     */
    public final void setLimits(float minPower, float maxPower, float wheelCircumference, int resistanceLevels) {
        this.minPower = minPower;
        this.maxPower = maxPower;
        this.wheelCircumference = wheelCircumference;
        this.resistanceLevels = resistanceLevels;
    }

    /**
     * started starts false, and no method in this class sets it.
     */
    public final boolean isStarted() {
        return this.started;
    }

    /**
     * Linear in power, anchored so that power 15 gives minCadence. For example, with maxCadence 90
     * and minCadence 60: power 15 gives 60, and power 38.5 gives (23.5 * 30) / -23.5 + 60 = 30.
     * The int cast truncates toward zero.
     */
    protected static int estimateCadence(float power, int maxCadence, int minCadence) {
        // The truncation happens before minCadence is added: power 16 with 90 and 60 gives (1 *
        // 30) / -23.5 = -1.28, cut to -1, so the result is 59.
        return ((int) (((power - 15.0f) * ((float) (maxCadence - minCadence))) / -23.5f)) + minCadence;
    }

    /**
     * Inverse of estimateCadence, rounded to two decimals. For example, with maxCadence 90 and
     * minCadence 60, cadence 60 gives 15.0 and cadence 90 gives -8.5. maxCadence must differ from
     * minCadence, or the float division yields NaN or infinity.
     */
    protected static float estimateSpeed(float cadence, int maxCadence, int minCadence) {
        // Math.round on a float returns an int, which the float division by 100 turns back into
        // two decimals: 15.006 gives 1501 and then 15.01.
        return Math.round((((-23.5f * (cadence - ((float) minCadence))) / ((float) (maxCadence - minCadence))) + 15.0f) * 100.0f) / 100.0f;
    }

    public final void pause() {
        this.paused = false;
        if (this.listener != null) {
            this.listener.onPause();
        }
    }

    public final void unpause() {
        this.paused = true;
        if (this.listener != null) {
            this.listener.onUnpause();
        }
    }

    public void halt() {
        this.paused = false;
        if (this.listener != null) {
            this.listener.onHalt();
        }
    }

    /**
     * Like the other notify methods, forwards one event to the listener if one is set and drops it
     * otherwise.
     */
    public final void notifyStatus() {
        if (this.listener != null) {
            this.listener.onStatus();
        }
    }

    /**
     * The energy sent depends on the previous call through lastReading, so calls must come in
     * reading order; a skipped reading changes the difference used.
     */
    public final void updateFromSpeed(short sensorId, float speed, float slope, int ticks, float power) {
        // Energy grows with the change since the last reading; an uphill slope adds a climbing term
        float calories = (slope / 100.0f) * (((float) (this.userWeight * this.gravity)) * (speed - this.lastReading));
        // Worked example with weight 70, speed 12, lastReading 10 and slope 5: the base term is 2
        // * 70 * 1 * 4.18 = 585.2 and the climbing term is 0.05 * 686.7 * 2 = 68.67. The sum
        // 653.87 is scaled by 0.25 to 163.47, which is sent as 163. On the first call lastReading
        // is 0, so the whole speed counts.
        float energy = (speed - this.lastReading) * this.userWeight * this.efficiency * this.specificHeat;
        // A zero or negative slope adds no climbing term.
        if (((double) (slope / 100.0f)) > 0.0d) {
            energy += calories;
        }
        // Scaling comes after the climbing term is added, so both are scaled; with weight 70,
        // slope 0 and speed 8 after 10, energy is -585.2 * 0.25 = -146.3, and 0 is sent.
        energy = (float) (((double) energy) * 0.25d);
        // Must be updated after both terms are computed, since both use the old reading.
        this.lastReading = speed;
        // Arguments map to emitSample by position: truncated speed as ticks, slope as cadence,
        // ticks as rpm, and -1 as rrTime. A drop in speed gives negative energy, which is clamped
        // to 0. The short cast wraps values above 32767.
        emitSample(sensorId, (int) speed, slope, ticks, -1, power, (short) (energy > 0.0f ? (int) energy : 0));
    }

    public final void emitSample(short sensorId, int ticks, float cadence, int rpm, int rrTime, float power, short energy) {
        // Last values are recorded even when no listener is set.
        this.lastCadence = cadence;
        this.lastPower = power;
        if (this.listener != null) {
            // timeOffset is added only when there is a listener to receive the sample.
            ticks += this.timeOffset;
            // When ready, active and stable, the sample carries only id, ticks, cadence and rpm:
            // rrTime is -1, power is 0 and energy is -1.
            if (this.sensorReady && this.active && isStable()) {
                // The reduced sample still carries the shifted ticks, since the offset is added
                // before this branch.
                this.listener.onSample(new DeviceMessage(sensorId, ticks, cadence, rpm, -1, 0.0f, (short) -1));
                return;
            }

            // Otherwise the caller's rrTime, power and energy pass through unchanged, together
            // with the shifted ticks.
            DeviceMessage message = new DeviceMessage(sensorId, ticks, cadence, rpm, rrTime, power, energy);
            this.listener.onSample(message);
        }
    }

    public final void notifyAutoStop() {
        if (this.listener != null) {
            this.listener.onAutoStop();
        }
    }

    public final void notifyAutoResume() {
        if (this.listener != null) {
            this.listener.onAutoResume();
        }
    }

    /**
     * Unlike the other notify methods, notifyNewWorkout and notifyAutoStart are not final, so
     * subclasses can override them.
     */
    public void notifyNewWorkout() {
        if (this.listener != null) {
            this.listener.onNewWorkout();
        }
    }

    public void notifyAutoStart() {
        if (this.listener != null) {
            this.listener.onAutoStart();
        }
    }

    /**
     * Forwards any feature value, enabled or not: setFeatureValue checks featureEnabled, but this
     * method does not.
     */
    public final void notifyFeature(Feature name, float value) {
        if (this.listener != null) {
            this.listener.onFeatureValue(name, value);
        }
    }

    public final void clearFirstRun() {
        this.firstRun = false;
    }

    /**
     * No bound is applied here, so level can pass resistanceLevels or go below zero.
     */
    public void incrementLevel() {
        this.level += 1.0f;
    }

    /**
     * Unbounded like incrementLevel: from 0 it gives -1.
     */
    public void decrementLevel() {
        this.level -= 1.0f;
    }

    public final void resetLevel() {
        this.level = 0.0f;
    }

    public final float getPower() {
        return this.power;
    }

    public final void updateStableTicks() {
        // The counter is capped at 1, and isStable is true only at 1. A tick that is neither stale
        // nor idle drops it to -1, so two qualifying ticks in a row are then needed before it
        // is stable again.
        this.stableTicks = (isStale() || this.idle) ? 1 + this.stableTicks : -1;
        this.stableTicks = this.stableTicks > 1 ? 1 : this.stableTicks;
    }

    public final void resetTimers() {
        // -1 marks "no reading yet"; isStale treats a lastUpdateSecond of -1 as never stale.
        this.lastTimestamp = -1;
        this.lastUpdateSecond = -1;
        this.lastPowerTime = -1;
        // Starting at 0 means one qualifying tick makes the state stable.
        this.stableTicks = 0;
    }

    // Stale when active and the last update is more than one second old
    public final boolean isStale() {
        // nanoTime has an arbitrary origin, so lastUpdateSecond must come from the same
        // nanoTime-based seconds and not from currentTimeMillis. With lastUpdateSecond 10, it is
        // stale at second 12 but not at 11.
        if (this.active) {
            long nowSeconds = System.nanoTime() / 1000000000;
            return this.lastUpdateSecond >= 0 && this.lastUpdateSecond + 1 < nowSeconds;
        } else {
            return false;
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isStable() {
        return this.stableTicks > 0;
    }

    public final void resetZone() {
        this.previousZone = -1;
    }

    public final void setAutoControl(boolean autoControl) {
        this.autoControl = autoControl;
    }

    /**
     * The fields without initializers above get their start values here.
     */
    public Trainer() {
        // A single thread is created here; the ticker is not scheduled in this constructor.
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.ticker = new Runnable() {
            @Override
            public final void run() {
                // Same capped counting as updateStableTicks, except a non-qualifying tick resets
                // to 0, so a single qualifying tick then makes the state stable.
                stableTicks = (isStale() || idle) ? 1 + stableTicks : 0;
                stableTicks = stableTicks > 1 ? 1 : stableTicks;
            }
        };
        this.updateInterval = 1;
        this.active = false;
        this.brakeMode = BrakeMode.BRAKE;
        // Starting at -1 requires two qualifying ticks before isStable is true.
        this.stableTicks = -1;
        this.lastTimestamp = -1;
        this.lastUpdateSecond = -1;
        this.lastPowerTime = -1;
        this.sensorReady = false;
        this.stopped = false;
        this.manualOverride = false;
        this.calibrating = false;
        this.idle = false;
        // sourceType starts at MODE_1 and equipmentType at TYPE_NONE, so getEquipmentType never
        // returns null on a fresh trainer.
        this.sourceType = ResolutionMode.MODE_1;
        this.equipmentType = EquipmentType.TYPE_NONE;
        // Fills both maps for every Feature, so Map.get never returns null and the unboxing in
        // setFeatureValue and isFeatureEnabled cannot fail for a non-null key.
        for (Feature feature : Feature.values()) {
            this.featureEnabled.put(feature, Boolean.valueOf(false));
            this.featureDefaults.put(feature, Boolean.valueOf(false));
        }
    }

    /**
     * readSensors, startDevice and stopDevice must be implemented by each subclass; nothing in
     * this class calls them.
     */
    public abstract void readSensors();

    public void onUpdate() {
    }

    public void onSlopeChanged(float slope) {
    }

    public void onPowerChanged(float power) {
    }

    public final int getTrainerType() {
        return this.trainerType;
    }

    public final void setTrainerType(int trainerType) {
        this.trainerType = trainerType;
    }

    public final float getRatio() {
        return this.ratio;
    }

    public final float getMaxSpeed() {
        return this.maxSpeed;
    }

    public final float getTargetPower() {
        return this.targetPower;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public abstract void startDevice();

    public abstract void stopDevice();

    public final int getSourceType() {
        return this.sourceType;
    }

    public final void setBrakeMode(BrakeMode brakeMode) {
        this.brakeMode = brakeMode;
    }
}
