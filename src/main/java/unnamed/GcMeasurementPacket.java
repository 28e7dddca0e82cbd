/*
 * Decodes a variable-length measurement packet into an unmodifiable EnumMap from Metric to a value
 * object, and can also merge two packets into one. The parser reads a first flag byte whose bits
 * 0x01 to 0x08 say which extra flag bytes follow, and whose next two bits give the stopped and
 * paused states. It then reads one value for each presence bit that is set, in a fixed order.
 * getMeasurement gives callers the value for one metric, or null when the packet did not carry it.
 */
package unnamed;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import unnamed.MetricCapability.Metric;

public final class GcMeasurementPacket extends Packet implements MetricCapability.MetricListener {

    /**
     * Cannot change after construction. A metric the packet did not carry is missing from the map
     * rather than mapped to null.
     */
    private final Map<Metric,Object> measurements;

    public final boolean stopped;
	public final boolean paused;


	/**
	 * Builds a combined packet. first may be null, and for a metric found in both packets the
	 * value from second wins because it is copied in last. stopped and paused always come from
	 * second, so second must not be null.
	 */
	public GcMeasurementPacket(GcMeasurementPacket first, GcMeasurementPacket second) {
        super(PacketType.GCMeasurementPacket);

        Map<Metric, Object> tmpMeasurements = new EnumMap<Metric, Object>(
                Metric.class);
        if (first != null) {
            tmpMeasurements.putAll(first.measurements);
        }
        tmpMeasurements.putAll(second.measurements);
        measurements = Collections.unmodifiableMap(tmpMeasurements);
        stopped = second.stopped;
        this.paused = second.paused;
    }

    /**
     * Constructor
     */
	public GcMeasurementPacket(ByteReader in) {
		super(PacketType.GCMeasurementPacket);

		Map<MetricCapability.Metric,Object> measurements = new EnumMap<MetricCapability.Metric,Object>(MetricCapability.Metric.class);

        // Five slots: one for the mandatory byte and up to four optional ones. A slot whose byte
        // is not sent stays zero, so its presence bits later read as false.
        byte[] flags = new byte[5];


        flags[0] = (byte)in.readUint8();

        // Each of bits 0x01 to 0x08 controls one extra byte, and the bytes are read in that order.
        // For example, a first byte of 0x05 reads flags[1] and flags[3] and leaves flags[2] and
        // flags[4] at zero.
        boolean moreFlags1 = (flags[0] & 0x01) > 0;
        if (moreFlags1) {
            flags[1] = (byte)in.readUint8();
        }

        boolean moreFlags2 = (flags[0] & 0x02) > 0;
        if (moreFlags2) {
            flags[2] = (byte)in.readUint8();
        }

        boolean moreFlags3 = (flags[0] & 0x04) > 0;
        if (moreFlags3) {
            flags[3] = (byte)in.readUint8();
        }

        boolean moreFlags4 = (flags[0] & 0x08) > 0;
        if (moreFlags4) {
            flags[4] = (byte)in.readUint8();
        }


        // presence bits of the measurements start after the flag bits
        int bitIndex = 6;
        // Bits 0x10 and 0x20 of the first byte are states, not presence markers, so they are read
        // straight from the byte.
        this.stopped = (flags[0] & 0x10) == 0x10;
        this.paused = (flags[0] & 0x20) == 0x20;

        // The 21 presence booleans come from consecutive positions starting at index 6 of this
        // array, so the array must cover indexes 6 to 26.
        boolean[] bfields = ByteReader.unpackBits(flags);

        boolean elapsedTimePresent = bfields[bitIndex++];
        boolean remainingTimePresent = bfields[bitIndex++];
        boolean hrPresent = bfields[bitIndex++];
        boolean levelPresent = bfields[bitIndex++];
        boolean resistancePresent = bfields[bitIndex++];
        boolean speedPresent = bfields[bitIndex++];
        boolean cadencePresent = bfields[bitIndex++];
        boolean movementsPresent = bfields[bitIndex++];
        boolean horizontalDistPresent = bfields[bitIndex++];
        boolean verticalDistPresent = bfields[bitIndex++];
        boolean verticalDistNegPresent = bfields[bitIndex++];
        boolean energyPresent = bfields[bitIndex++];
        boolean energyRatePresent = bfields[bitIndex++];
        boolean metsPresent = bfields[bitIndex++];
        boolean powerPresent = bfields[bitIndex++];
        boolean torquePresent = bfields[bitIndex++];
        boolean gearPresent = bfields[bitIndex++];
        boolean gradePresent = bfields[bitIndex++];
        boolean anglePresent = bfields[bitIndex++];
        boolean floorRatePresent = bfields[bitIndex++];
        boolean floorsPresent = bfields[bitIndex++];

        // The values follow the flags in the same order as the presence bits above, and each is
        // read only when its bit is set. Reordering these blocks would shift every later read.
        if (elapsedTimePresent) {
            Duration elapsedWorkoutTime = Duration.fromSeconds(in.readUint16());
            measurements.put(Metric.ELAPSED_WORKOUT_TIME, elapsedWorkoutTime);
        }

        if (remainingTimePresent) {
            Duration remainingWorkoutTime = Duration
                    .fromSeconds(in.readUint16());
            measurements.put(Metric.REMAINING_WORKOUT_TIME,
                    remainingWorkoutTime);
        }

        if (hrPresent) {
            int heartrateBpm = in.readUint8();
            measurements.put(Metric.HEARTRATE_BPM, heartrateBpm);
        }

        if (levelPresent) {
            int levelIntensity = in.readUint8();
            measurements.put(Metric.LEVEL_INTENSITY, levelIntensity);
        }

        if (resistancePresent) {
            // Resistance arrives in tenths, e.g. 125 becomes 12.5.
            double resistance = in.readUint16() / 10.0;
            measurements.put(Metric.RESISTANCE, resistance);
        }

        if (speedPresent) {
            // Speed arrives in hundredths of a km/h, e.g. 1234 becomes 12.34 km/h.
            Speed speed = Speed.fromKilometersPerHour(in.readUint16() / 100.0);
            measurements.put(Metric.SPEED, speed);
        }

        if (cadencePresent) {
            FlowRate cadence = FlowRate.fromPerMinute(in.readUint16() / 10.0);
            measurements.put(Metric.CADENCE, cadence);
        }

        if (movementsPresent) {
            int totalMovements = in.readUint16();
            measurements.put(Metric.MOVEMENTS, totalMovements);
        }

        if (horizontalDistPresent) {
            // The only 24-bit value in the packet, taken as whole meters.
            Distance horizontalDistance = Distance.ofMeters(in.readUint24());
            measurements.put(Metric.HORIZONTAL_DISTANCE, horizontalDistance);
        }

        if (verticalDistPresent) {
            Distance verticalDistance = Distance.ofMeters(in.readUint16() / 10.0);
            measurements.put(Metric.VERTICAL_DISTANCE, verticalDistance);
        }

        if (verticalDistNegPresent) {
            Distance verticalDistanceNegative = Distance.ofMeters(in.readUint16() / 10.0);
            measurements.put(Metric.VERTICAL_DISTANCE_NEGATIVE, verticalDistanceNegative);
        }

        if (energyPresent) {
            // Energy arrives in kilocalories and is converted at 4184 J each, e.g. 250 becomes
            // 1,046,000 J.
            Energy energy = Energy.fromJoules(in.readUint16() * 4184.0);
            measurements.put(Metric.ENERGY, energy);
        }

        if (energyRatePresent) {
            FlowRate energyRate = FlowRate.fromPerHour(in.readUint16());
            measurements.put(Metric.ENERGY_RATE, energyRate);
        }

        if (metsPresent) {
            // A single unsigned byte in tenths, e.g. 35 becomes 3.5.
            double mets = in.readUint8() / 10.0;
            measurements.put(Metric.METS, mets);
        }

        if (powerPresent) {
            Power power = Power.fromWatts(in.readUint16());
            measurements.put(Metric.POWER, power);
        }

        if (torquePresent) {
            Torque torque = Torque.fromNewtonMeters(in.readUint16() / 10.0);
            measurements.put(Metric.TORQUE, torque);
        }

        if (gearPresent) {
            int gear = in.readUint8();
            measurements.put(Metric.GEAR, gear);
        }

        if (gradePresent) {
            // Grade arrives in tenths of a percent and the angle below in hundredths of a degree.
            // For example, 55 becomes 5.5 % and 1250 becomes 12.5 degrees.
            Angle grade = Angle.fromGradePercent(in.readUint16() / 10.0);
            measurements.put(Metric.GRADE, grade);
        }

        if (anglePresent) {
            Angle angle = Angle.ofDegrees(in.readUint16() / 100.0);
            measurements.put(Metric.ANGLE, angle);
        }

        if (floorRatePresent) {
            FlowRate floorRate = FlowRate.fromPerMinute(in.readUint16() / 100.0);
            measurements.put(Metric.FLOOR_RATE, floorRate);
        }

        if (floorsPresent) {
            double floors = in.readUint16() / 100.0;
            measurements.put(Metric.FLOORS, floors);
        }

		this.measurements = Collections.unmodifiableMap(measurements);
    }

	/**
	 * Returns the stored object, whose type depends on the metric (for example Duration, Speed,
	 * Integer or Double). Returns null when the metric was absent.
	 */
	public final Object getMeasurement(MetricCapability.Metric metric) {
		Object ret = measurements.get(metric);
		return ret;
	}

	@Override
	public final String toString() {
		return "GCMeasurementPacket []";
	}

}
