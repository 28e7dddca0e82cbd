/*
 * A list of chart series in which every method locks the dataset, the same lock ChartView takes
 * while scanning; getSeries and the two-argument addSeries only forward to other methods.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The series of one chart; series i is drawn with the renderer's series renderer i.
 */
public final class ChartDataset {
	final ArrayList<ChartSeries> series = new ArrayList<ChartSeries>();

	public final synchronized void addSeries(ChartSeries s) {
		series.add(s);
	}

	public final synchronized int getSeriesCount() {
		return series.size();
	}

	public final synchronized ChartSeries getSeriesAt(int index) {
		// An index outside 0 to count-1 throws IndexOutOfBoundsException from ArrayList.
		return series.get(index);
	}

	public final ChartSeries getSeries(int index) {
		return getSeriesAt(index);
	}

	public final synchronized void insertSeries(int index, ChartSeries s) {
		series.add(index, s);
	}

	public final void addSeries(int index, ChartSeries s) {
		insertSeries(index, s);
	}

	public final synchronized void removeSeries(int index) {
		series.remove(index);
	}
}
