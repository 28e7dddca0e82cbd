package unnamed;

import java.util.ArrayList;

/**
 * How a whole chart is drawn: colours, text sizes, margins (top, left, bottom, right), grid and
 * one SeriesRenderer per series.
 */
public final class ChartRenderer2 {
	public int axesColor = 0xFFAAAAAA;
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
	public int[] margins = {20, 30, 10, 20};
	public boolean panEnabled = true;
	public boolean zoomEnabled = true;
	final ArrayList<SeriesRenderer> seriesRenderers = new ArrayList<SeriesRenderer>();

	public final void addSeriesRenderer(SeriesRenderer renderer) {
		seriesRenderers.add(renderer);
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
