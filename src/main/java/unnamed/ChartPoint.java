/*
 * Immutable pair of doubles holding one chart point's x and y.
 */
package unnamed;

/**
 * One x, y value of a chart series.
 */
public final class ChartPoint {
	public final double x;
	public final double y;

	public ChartPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
