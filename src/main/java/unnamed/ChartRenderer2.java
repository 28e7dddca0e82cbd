/*
 * Mutable settings read by ChartView while drawing: margins, colours, grid, bar spacing, the
 * optional fixed axis range and the per-series renderers. Fields are written directly or through
 * small setters, and nothing here is synchronised, unlike ChartDataset.
 */
package unnamed;

import android.graphics.Paint;

import java.util.ArrayList;

/**
 * How a whole chart is drawn: colours, text sizes, margins (top, left, bottom, right), grid and
 * one SeriesRenderer per series.
 */
public final class ChartRenderer2 {
	public int axesColor = 0xFFAAAAAA;
	/**
	 * Holds one entry per y scale; this chart has a single scale, so each array has one value.
	 */
	public final int[] yLabelsColors = {0xFFAAAAAA};
	public final String[] yTitles = {""};
	public float labelsTextSize = 10;
	public float legendTextSize = 12;
	public float axisTitleTextSize = 12;
	public float titleTextSize = 15;
	public float xLabelsAngle;
	public float yLabelsPadding;
	public boolean showGrid;
	public boolean showLegend = true;
	public boolean zoomButtonsVisible;
	public boolean applyBackgroundColor;
	public int marginsColor;
	/**
	 * ChartView reads these in canvas pixels as m[0] top, m[1] left, m[2] bottom and m[3] right.
	 */
	public int[] margins = {20, 30, 10, 20};
	public boolean panEnabled = true;
	public boolean zoomEnabled = true;
	/**
	 * Index i styles dataset series i; ChartView draws only as many series as both lists hold.
	 */
	final ArrayList<SeriesRenderer> seriesRenderers = new ArrayList<SeriesRenderer>();
	public int xLabelCount = 5;
	public int yLabelCount = 5;
	public final Paint.Align[] yLabelsAlign = {Paint.Align.CENTER};
	public boolean showAxes = true;
	/** The gap between bars, as a fraction of a bar's width. */
	public double barSpacing;
	/** The shown range: x min, x max, y min, y max; NaN follows the data. */
	final double[] range = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

	public final void addSeriesRenderer(SeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public final void insertSeriesRenderer(int index, SeriesRenderer renderer) {
		seriesRenderers.add(index, renderer);
	}

	// The scale argument picks one of several y scales; this chart has one.
	public final void setXAxisMin(double min, int scale) {
		range[0] = min;
	}

	public final void setXAxisMax(double max, int scale) {
		range[1] = max;
	}

	public final void setYAxisMin(double min, int scale) {
		range[2] = min;
	}

	public final void setYAxisMax(double max, int scale) {
		range[3] = max;
	}

	public final int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public final void disablePan() {
		panEnabled = false;
	}

	public final void disableZoom() {
		zoomEnabled = false;
	}
}
