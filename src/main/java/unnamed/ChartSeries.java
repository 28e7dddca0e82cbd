/*
 * Ordered list of points with a running maximum x; every method locks the series, and ChartView
 * holds that lock while reading points.
 */
package unnamed;

import java.util.ArrayList;

/**
 * One titled series of chart points, in the order they are added.
 */
public final class ChartSeries {
	public final String title;
	final ArrayList<ChartPoint> points = new ArrayList<ChartPoint>();
	/** The largest x added since the last clear. */
	public double maxX = -Double.MAX_VALUE;

	public ChartSeries(String title) {
		this.title = title;
	}

	public final synchronized void add(double x, double y) {
		points.add(new ChartPoint(x, y));
		// maxX only grows: remove and highlight leave it unchanged, and only clear resets it to
		// -Double.MAX_VALUE.
		maxX = Math.max(maxX, x);
	}

	/** Puts the point (x, y) at position index. */
	public final synchronized void insert(int index, double x, double y) {
		points.add(index, new ChartPoint(x, y));
		maxX = Math.max(maxX, x);
	}

	/**
	 * The int overloads widen x and y to double and forward to insert or add.
	 */
	public final void addPoint(int index, int x, int y) {
		insert(index, x, y);
	}

	public final void addPoint(int x, int y) {
		add(x, y);
	}

	public final synchronized void remove(int index) {
		points.remove(index);
	}

	/** The point at index gives way to the highlighted value that is put there next. */
	public final void highlight(int index) {
		remove(index);
	}

	public final synchronized int getItemCount() {
		return points.size();
	}

	public final int getPointCount() {
		return getItemCount();
	}

	public final synchronized void clear() {
		points.clear();
		maxX = -Double.MAX_VALUE;
	}
}
