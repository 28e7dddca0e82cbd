/*
 * Catalogue of sensor kinds. Each carries a serialized name, a network family, and required and
 * optional capability sets that decide what it supports. fromTypeCode translates incoming numeric
 * device type codes for each family, and fromSerializedName resolves stored names. getDeviceType
 * gives the product form and toString the display form. The serialized name, not the constant name
 * or display label, is what SensorConnectionParams stores, so renaming one makes previously stored
 * values resolve to null.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import unnamed.Capability.CapabilityType;

public enum SensorType {
	/**
	 * Each constant lists its serialized name, its family, the capabilities it always has and
	 * those it may have. Constants with two empty arrays support no capability at all.
	 */
	ANTPLUS_BIKE_CADENCE("ANTPLUS_BIKE_CADENCE_SENSOR", NetworkType.ANT_PLUS, new CapabilityType[]{CapabilityType.CrankRevs, CapabilityType.DeviceInfo},
			new CapabilityType[]{CapabilityType.Battery}
	),
	/**
	 * Bike power is the widest entry: only BikePower and DeviceInfo are required, while eight
	 * more, including crank and wheel revolutions and Battery, are optional.
	 */
	ANTPLUS_BIKE_POWER("ANTPLUS_BIKE_POWER_SENSOR", NetworkType.ANT_PLUS, new CapabilityType[]{CapabilityType.BikePower, CapabilityType.DeviceInfo},
			new CapabilityType[]{CapabilityType.CrankRevs, CapabilityType.WheelRevs, CapabilityType.BikeTorque,
					CapabilityType.BikePedalPowerBalance, CapabilityType.BikePedalPowerContribution,
					CapabilityType.BikePedalSmoothness, CapabilityType.BikeTorqueEffectiveness,
					CapabilityType.Battery}
	),
	ANTPLUS_BIKE_SPEED("ANTPLUS_BIKE_SPEED_SENSOR", NetworkType.ANT_PLUS, new CapabilityType[]{CapabilityType.WheelRevs, CapabilityType.DeviceInfo},
			new CapabilityType[]{CapabilityType.Battery}
	),
	/**
	 * Unlike the separate cadence and speed entries, the combined sensor lists neither DeviceInfo
	 * nor an optional Battery.
	 */
	ANTPLUS_COMBINED_BIKE_SPEED_CADENCE("ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR", NetworkType.ANT_PLUS, new CapabilityType[]{CapabilityType.WheelRevs, CapabilityType.CrankRevs},
			new CapabilityType[]{}
	),
	ANTPLUS_HEART_RATE("ANTPLUS_HEART_RATE_SENSOR", NetworkType.ANT_PLUS, new CapabilityType[]{CapabilityType.Heartrate, CapabilityType.DeviceInfo},
			new CapabilityType[]{}
	),
	ANTPLUS_STRIDE("ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR", NetworkType.ANT_PLUS, new CapabilityType[]{CapabilityType.DeviceInfo, CapabilityType.RunSteps},
			new CapabilityType[]{CapabilityType.Battery}
	),
	ANTPLUS_BLOOD_PRESSURE_MONITOR("ANTPLUS_BLOOD_PRESSURE_MONITOR", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_CONTROLLABLE_DEVICE("ANTPLUS_CONTROLLABLE_DEVICE", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_ENVIRONMENT("ANTPLUS_ENVIRONMENT_SENSOR", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_GEOCACHE_NODE("ANTPLUS_GEOCACHE_NODE", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_SYNC("ANTPLUS_SYNC", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_WEIGHT_SCALE("ANTPLUS_WEIGHT_SCALE", NetworkType.ANT_PLUS, new CapabilityType[]{CapabilityType.DeviceInfo},
			new CapabilityType[]{CapabilityType.Battery}
	),
	ANTPLUS_FITNESS_EQUIPMENT("ANTPLUS_FITNESS_EQUIPMENT", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_MUSCLE_OXYGEN("ANTPLUS_MUSCLE_OXYGEN_SENSOR", NetworkType.ANT_PLUS, new CapabilityType[]{CapabilityType.SaturatedHemoglobin,
			CapabilityType.SessionStateControlPoint, CapabilityType.DeviceInfo},
			new CapabilityType[]{CapabilityType.HemoglobinConcentration, CapabilityType.Battery}),
	/**
	 * Here Battery is required rather than optional.
	 */
	ANTPLUS_SHIFTING("ANTPLUS_SHIFTING_SENSOR", NetworkType.ANT_PLUS, new CapabilityType[]{CapabilityType.DeviceInfo, CapabilityType.Battery},
			new CapabilityType[]{}
	),
	/**
	 * The only constant in the SHIMANO family; fromTypeCode reaches it through Di2Kind codes.
	 */
	SHIMANO_DI2("SHIMANO_DI2_SENSOR", NetworkType.SHIMANO, new CapabilityType[]{CapabilityType.DeviceInfo, CapabilityType.Battery, CapabilityType.GearSelection},
			new CapabilityType[]{CapabilityType.ButtonInput}
	),

	/**
	 * These constants carry no capabilities, so supports returns false for every capability on
	 * them.
	 */
	ANTPLUS_ACTIVITY_MONITOR("ANTPLUS_ACTIVITY_MONITOR", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR("ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_CONTROL_HUB("ANTPLUS_CONTROL_HUB", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_LIGHTS("ANTPLUS_LIGHTS", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_LIGHT_ELECTRIC_VEHICLE("ANTPLUS_LIGHT_ELECTRIC_VEHICLE", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_MULTISPORT_SPEED_DISTANCE("ANTPLUS_MULTISPORT_SPEED_DISTANCE", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_PRESSURE_SENSOR_ARRAY("ANTPLUS_PRESSURE_SENSOR_ARRAY", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_RACQUET("ANTPLUS_RACQUET", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_RADAR("ANTPLUS_RADAR", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_SEAT_POST("ANTPLUS_SEAT_POST", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{}),
	ANTPLUS_SUSPENSION("ANTPLUS_SUSPENSION", NetworkType.ANT_PLUS, new CapabilityType[]{}, new CapabilityType[]{});


	/**
	 * Persisted form, written by SensorConnectionParams.toJson and matched by fromSerializedName.
	 * It differs from name() for several constants, such as ANTPLUS_STRIDE.
	 */
	public final String serializedName;
	public final NetworkType family;
	/**
	 * Required capabilities, package-visible so SensorConnectionParams can copy them into its base
	 * capabilities.
	 */
	final Set<CapabilityType> dataTypes;
	/**
	 * Optional capabilities, read only by supports.
	 */
	private final Set<CapabilityType> optionalDataTypes;
	/**
	 * Cached result of values(), scanned by fromSerializedName.
	 */
	public static final SensorType[] VALUES = SensorType.values();

	SensorType(String serializedName, NetworkType family, CapabilityType[] dataTypes, CapabilityType[] optionalDataTypes) {
		this.serializedName = serializedName;
		this.family = family;
		// Copying the arrays into HashSets drops any duplicates and gives each constant its own
		// sets.
		this.dataTypes = new HashSet<>(Arrays.asList(dataTypes));
		this.optionalDataTypes = new HashSet<>(Arrays.asList(optionalDataTypes));
	}

	/**
	 * Maps a numeric device type code of the given family to a constant, or returns null when the
	 * code decodes to UNKNOWN. ANT_PLUS codes are decoded through AntDeviceType.fromCode and
	 * SHIMANO codes through Di2Kind.fromCode. A decoded kind with no case here, or any other
	 * family, throws AssertionError.
	 */
	public static SensorType fromTypeCode(final NetworkType family, final int typeCode) {
		SensorType result = null;
		switch (family) {
			case ANT_PLUS:
				final AntDeviceType at = AntDeviceType.fromCode(typeCode);
				switch (at) {
					case BIKE_SPEED:
						result = ANTPLUS_BIKE_SPEED;
						break;
					case BIKE_SPEED_CADENCE:
						result = ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
						break;
					case BIKE_CADENCE:
						result = ANTPLUS_BIKE_CADENCE;
						break;
					case BIKE_POWER:
						result = ANTPLUS_BIKE_POWER;
						break;
					case HEART_RATE:
						result = ANTPLUS_HEART_RATE;
						break;
					case STRIDE_SPEED_DISTANCE:
						result = ANTPLUS_STRIDE;
						break;
					case SHIFTING:
						result = ANTPLUS_SHIFTING;
						break;
					case MUSCLE_OXYGEN:
						result = ANTPLUS_MUSCLE_OXYGEN;
						break;
					case FITNESS_EQUIPMENT:
						result = ANTPLUS_FITNESS_EQUIPMENT;
						break;
					case BLOOD_PRESSURE:
						result = ANTPLUS_BLOOD_PRESSURE_MONITOR;
						break;
					case GEOCACHE_NODE:
						result = ANTPLUS_GEOCACHE_NODE;
						break;
					// The current and the legacy environment codes both map to the same constant.
					case ENV_SENSOR:
					case ENVIRONMENT_SENSOR_LEGACY:
						result = ANTPLUS_ENVIRONMENT;
						break;
					case WEIGHT_SCALE:
						result = ANTPLUS_WEIGHT_SCALE;
						break;
					// An unknown code leaves result null rather than throwing, so callers must
					// handle a null result.
					case UNKNOWN:
						break;
					case ANTFS:
						result = ANTPLUS_SYNC;
						break;
					case BIKE_LIGHTS:
						result = ANTPLUS_LIGHTS;
						break;
					case SUSPENSION:
						result = ANTPLUS_SUSPENSION;
						break;
					case PRESSURE_SENSOR_ARRAY:
						result = ANTPLUS_PRESSURE_SENSOR_ARRAY;
						break;
					case MULTI_SPORT_SPEED_DISTANCE:
						result = ANTPLUS_MULTISPORT_SPEED_DISTANCE;
						break;
					case DROPPER_SEATPOST:
						result = ANTPLUS_SEAT_POST;
						break;
					case BIKE_RADAR:
						result = ANTPLUS_RADAR;
						break;
					case CONTINUOUS_GLUCOSE_MONITOR:
						result = ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR;
						break;
					case RACQUET:
						result = ANTPLUS_RACQUET;
						break;
					case ACTIVITY_MONITOR:
						result = ANTPLUS_ACTIVITY_MONITOR;
						break;
					case LIGHT_ELECTRIC_VEHICLE:
						result = ANTPLUS_LIGHT_ELECTRIC_VEHICLE;
						break;
					case CONTROL_SHARED_CHANNEL:
						result = ANTPLUS_CONTROL_HUB;
						break;
					case CONTROL:
						result = ANTPLUS_CONTROLLABLE_DEVICE;
						break;
					default:
						throw new AssertionError(at.name());
				}
				break;

			case SHIMANO:
				// Only DI2 and UNKNOWN are handled; any other Di2Kind throws.
				final Di2Kind kind = Di2Kind.fromCode(typeCode);
				switch (kind) {
					case DI2:
						result = SHIMANO_DI2;
						break;
					case UNKNOWN:
						break;
					default:
						throw new AssertionError(kind.name());
				}
				break;

			default:
				throw new AssertionError(family.name());
		}
		return result;
	}

	/**
	 * Only the first nine sensor kinds listed have a product type, and every other constant throws
	 * AssertionError, so this must not be called for them. For example, ANTPLUS_BIKE_POWER gives
	 * GENERIC_BIKE_POWER, which SensorConnectionParams.getDeviceType may still replace based on
	 * transmission type.
	 */
	public final ProductType getDeviceType() {
		switch (this) {
			case ANTPLUS_BIKE_CADENCE:
				return ProductType.GENERIC_BIKE_CADENCE;
			case ANTPLUS_BIKE_POWER:
				return ProductType.GENERIC_BIKE_POWER;
			case ANTPLUS_BIKE_SPEED:
				return ProductType.GENERIC_BIKE_SPEED;
			case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
				return ProductType.GENERIC_BIKE_SPEED_CADENCE;
			case ANTPLUS_HEART_RATE:
				return ProductType.GENERIC_HEARTRATE;
			case ANTPLUS_MUSCLE_OXYGEN:
				return ProductType.GENERIC_MUSCLE_OXYGEN;
			case ANTPLUS_STRIDE:
				return ProductType.GENERIC_FOOTPOD;
			case SHIMANO_DI2:
				return ProductType.SHIMANO_DI2;
			case ANTPLUS_SHIFTING:
				return ProductType.GENERIC_GEAR_SELECTION;

			case ANTPLUS_BLOOD_PRESSURE_MONITOR:
			case ANTPLUS_GEOCACHE_NODE:
			case ANTPLUS_ENVIRONMENT:
			case ANTPLUS_SYNC:
			case ANTPLUS_WEIGHT_SCALE:
			case ANTPLUS_FITNESS_EQUIPMENT:
			case ANTPLUS_CONTROLLABLE_DEVICE:
			case ANTPLUS_ACTIVITY_MONITOR:
			case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
			case ANTPLUS_CONTROL_HUB:
			case ANTPLUS_LIGHTS:
			case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
			case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
			case ANTPLUS_PRESSURE_SENSOR_ARRAY:
			case ANTPLUS_RACQUET:
			case ANTPLUS_RADAR:
			case ANTPLUS_SEAT_POST:
			case ANTPLUS_SUSPENSION:
				throw new AssertionError(name());
			default:
				throw new AssertionError(name());
		}
	}

	/**
	 * True when the capability is required or optional. For ANTPLUS_BIKE_SPEED, WheelRevs and
	 * Battery give true, while CrankRevs gives false.
	 */
	public final boolean supports(final CapabilityType c) {
		return dataTypes.contains(c) || optionalDataTypes.contains(c);
	}

	@Override
	public final String toString() {
		switch (this) {
			case ANTPLUS_BIKE_CADENCE:
				return "ANT+ Bike Cadence Sensor";
			case ANTPLUS_BIKE_POWER:
				return "ANT+ Bike Power Sensor";
			case ANTPLUS_BIKE_SPEED:
				return "ANT+ Bike Speed Sensor";
			case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
				return "ANT+ Combined Bike Speed and Cadence Sensor";
			case ANTPLUS_HEART_RATE:
				return "ANT+ Heart Rate Sensor";
			case ANTPLUS_MUSCLE_OXYGEN:
				return "ANT+ Muscle Oxygen Sensor";
			case ANTPLUS_SHIFTING:
				return "ANT+ Shifting";
			case ANTPLUS_STRIDE:
				return "ANT+ Stride Based Speed and Distance Monitor";
			case SHIMANO_DI2:
				return "Shimano Di2";

			case ANTPLUS_BLOOD_PRESSURE_MONITOR:
				return "ANT+ Blood Pressure Monitor";
			case ANTPLUS_GEOCACHE_NODE:
				return "ANT+ Geocache Node";
			case ANTPLUS_ENVIRONMENT:
				return "ANT+ Temperature Sensor";
			case ANTPLUS_SYNC:
				return "ANT+ Sync Device";
			case ANTPLUS_WEIGHT_SCALE:
				return "ANT+ Weight Scale";
			case ANTPLUS_FITNESS_EQUIPMENT:
				return "ANT+ Fitness Equipment";

			case ANTPLUS_CONTROLLABLE_DEVICE:
				return "ANT+ Controllable Device";

			case ANTPLUS_ACTIVITY_MONITOR:
				return "ANT+ Activity Monitor";
			case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
				return "ANT+ Glucose Monitor";
			case ANTPLUS_CONTROL_HUB:
				return "ANT+ Control Hub";
			case ANTPLUS_LIGHTS:
				return "ANT+ Bike Light";
			case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
				return "ANT+ Light Electric Vehicle";
			case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
				return "ANT+ Multi-sport Speed/Distance";
			case ANTPLUS_PRESSURE_SENSOR_ARRAY:
				return "ANT+ Pressure Sensor Array";
			case ANTPLUS_RACQUET:
				return "ANT+ Racquet";
			case ANTPLUS_RADAR:
				return "ANT+ Bike Radar";
			case ANTPLUS_SEAT_POST:
				return "ANT+ Dropper Seatpost";
			case ANTPLUS_SUSPENSION:
				return "ANT+ Suspension";

			// Not reached with the current constants, since each has a case above; a new constant
			// added without a label would throw here.
			default:
				throw new AssertionError(name());
		}
	}


	// returns null when no type has the given serialized name
	public static SensorType fromSerializedName(String aSerializedName) {
		// Linear scan comparing exact, case-sensitive strings. ANTPLUS_BIKE_CADENCE_SENSOR finds
		// ANTPLUS_BIKE_CADENCE, but the constant name ANTPLUS_BIKE_CADENCE itself returns null. A
		// null argument also returns null, since equals is called on the stored name.
		for (SensorType val : VALUES) {
			if (val.serializedName.equals(aSerializedName)) {
				return val;
			}
		}
		return null;
	}
}
