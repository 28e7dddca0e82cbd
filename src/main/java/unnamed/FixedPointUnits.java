package unnamed;

import java.math.BigDecimal;

/** Conversions from BigDecimal values to fixed-point integers with 10 or 11 fractional bits. */
final class FixedPointUnits {

    /**
     * Truncates toward zero, so 1.5 becomes 1536.
     */
    static int toFixedPoint10(final BigDecimal value) {
        return value.multiply(new BigDecimal(1024)).intValue();
    }

    /**
     * Truncates toward zero, so 1.5 becomes 3072.
     */
    static int toFixedPoint11(final BigDecimal value) {
        return value.multiply(new BigDecimal(2048)).intValue();
    }
}
