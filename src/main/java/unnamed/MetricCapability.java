/*
 * Declares the metric capability: a listener for fitness equipment measurement packets, and the
 * Metric enum.
 */
package unnamed;

public interface MetricCapability extends Capability
{
    interface MetricListener
    {
    }


    /** Told of each fitness equipment measurement that is reported. */
    interface FEMeasurementDataListener
    {
        void onFEMeasurementData(GcMeasurementPacket data);
    }


    void addListener(FEMeasurementDataListener listener);


    enum Metric
    {
        ELAPSED_WORKOUT_TIME,
        REMAINING_WORKOUT_TIME,
        HEARTRATE_BPM,
        LEVEL_INTENSITY,
        RESISTANCE,
        SPEED,
        CADENCE,
        MOVEMENTS,
        HORIZONTAL_DISTANCE,
        VERTICAL_DISTANCE,
        VERTICAL_DISTANCE_NEGATIVE,
        ENERGY,
        ENERGY_RATE,
        METS,
        POWER,
        TORQUE,
        GEAR,
        GRADE,
        ANGLE,
        FLOOR_RATE,
        FLOORS;

        /**
         * values() builds a new array on each call. This one is built once, in declaration order,
         * and shared.
         */
        public static final Metric[] all = values();
    }
}
