/*
 * Mutable filter settings: a fixed 0.75 alpha, a counter, and a running minimum.
 */
package unnamed;

public final class FilterConfig {

    public final double alpha = 0.75;
    public int count = 0;
    public double minValue = Double.MAX_VALUE;
}
