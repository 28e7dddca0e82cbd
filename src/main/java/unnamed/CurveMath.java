/*
 * Holds an immutable triple of fitted coefficients; the private constructor keeps the outer class
 * from being instantiated.
 */
package unnamed;

/**
 * The quadratic curve a running calibration fits: coeffA * x * x + coeffB * x + coeffC.
 */
public final class CurveMath {

    private CurveMath() {
    }

    public static final class CurveParams {
        public final double coeffA;
        public final double coeffB;
        public final double coeffC;

        /**
         * Example: (0.5, 2, 1) at x = 2 gives 0.5*4 + 2*2 + 1 = 7.
         */
        public CurveParams(double coeffA, double coeffB, double coeffC) {
            this.coeffA = coeffA;
            this.coeffB = coeffB;
            this.coeffC = coeffC;
        }

        @Override
        public String toString() {
            return "CurveParams [" + coeffA + ", " + coeffB + ", " + coeffC + "]";
        }
    }
}
