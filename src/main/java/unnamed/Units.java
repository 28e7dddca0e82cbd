/*
 * Holds nested enums only and no state; length and weight each reuse the same METRIC and ENGLISH
 * split as MeasureSystem.
 */
package unnamed;

/**
 * The unit systems a user can choose: lengths and weights, and the system stored in the "unit"
 * preference under its label.
 */
public final class Units {

    public enum LengthUnit {
        METRIC, ENGLISH
    }

    public enum WeightUnit {
        METRIC, ENGLISH
    }

    public enum MeasureSystem {
        METRIC("metric"), ENGLISH("english");

        /**
         * The lowercase text of the constant, e.g. ENGLISH gives "english".
         */
        public final String label;

        MeasureSystem(String label) {
            this.label = label;
        }
    }
}
