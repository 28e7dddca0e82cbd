/*
 * Draws an elevation profile of a track as five filled slope bands plus a vertical cursor line, on
 * an achartengine view placed inside a LinearLayout. setData only stores the points and the
 * per-sample slopes. setContainer and setMode each rebuild the whole chart, so data has to be
 * supplied before either of them for anything to appear. rebuild builds the dataset and renderer,
 * posts the view swap to the UI thread and places the cursor; setCursorTime and setCursorDistance
 * move the cursor afterwards. The x axis is distance or showcaseDistance depending on the mode,
 * multiplied by a scale that the cursor setters also apply.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.achartengine.GraphicalView;

public final class ChartManager {
	ChartRenderer2 renderer;
	private AppConfig settings;
	/**
	 * Must be set before any rebuild that gets past its null checks, and must be an Activity,
	 * since rebuild casts it to post the view swap.
	 */
	public Context context = null;
	GraphicalView chartView = null;
	LinearLayout container = null;
	/**
	 * Cursor positions are stored already multiplied by scale, so they compare directly with maxX.
	 */
	private float cursorTime = 0, cursorDistance = 0;
	private DistanceData[] points = null;
	DataPoint[] samples = null;
	private ChartSeries cursorSeries;
	/**
	 * Scaled x of the last point after rebuild, the right end of the axis; the cursor is hidden
	 * beyond it.
	 */
	private double maxX;
	/**
	 * Elevation range padded by 2 on each side; the cursor line spans it, and the bands use the
	 * lower bound as their baseline.
	 */
	private float minValue;
	private double maxValue;
	/**
	 * Either 1 or 0.001; applied to every x value and to every cursor position.
	 */
	float scale = 1;

	public ChartManager() {
		settings = AppConfig.getInstance();
	}

	/**
	 * Does nothing until rebuild has created the chart view.
	 */
	public final void refresh() {
		if (chartView != null) {
			chartView.d();
		}
	}

	public final void setContainer(LinearLayout container) {
		this.container = container;
		rebuild();
	}

	/**
	 * Only stores the arrays; nothing is redrawn until setContainer or setMode runs.
	 */
	public final void setData(DistanceData[] points, DataPoint[] samples) {
		this.points = points;
		this.samples = samples;
	}

	TrainingController.TrainingMode mode;

	public final void setMode(TrainingController.TrainingMode mode) {
		this.mode = mode;
		new StringBuilder("Reseting chart with ").append(mode);
		rebuild();
	}

	private void rebuild() {
		// Reset on every rebuild. Only a DEFAULT track whose last distance exceeds 10000, or a
		// SHOWCASE track whose last showcaseDistance exceeds 10000, switches to 0.001, e.g. 25000
		// plots as 25; any other mode keeps 1.
		scale = 1;
		// Returning here leaves any earlier chart in place; past this check points must hold at
		// least one element, since its last one is read.
		if (container == null || points == null || samples == null) {
			return;
		}
		new StringBuilder("CREATING chart ").append(mode);
		// long tracks are shown in thousands
		if (mode == TrainingController.TrainingMode.DEFAULT
				&& points[points.length - 1].distance > 10000) {
			scale = 0.001F;
		} else {
			if (mode == TrainingController.TrainingMode.SHOWCASE
					&& points[points.length - 1].showcaseDistance > 10000) {
				scale = 0.001F;
			}
		}
		// A fresh dataset and renderer are built on each rebuild, so nothing carries over from the
		// previous mode.
		ChartDataset dataset = new ChartDataset();
		this.renderer = new ChartRenderer2();
		// Start outside any expected elevation so the first point replaces both; e.g. elevations
		// 100 to 250 end as minValue 98 and maxValue 252 after the padding below.
		maxValue = -100000;
		minValue = 100000;
		ArrayList<ChartPoint> titi = new ArrayList<ChartPoint>();
		for (int t = 0; t < points.length; ++t) {
			if (minValue > points[t].elevation) {
				minValue = points[t].elevation;
			}
			if (maxValue < points[t].elevation) {
				maxValue = points[t].elevation;
			}
			if (mode == TrainingController.TrainingMode.SHOWCASE) {
				titi.add(new ChartPoint(points[t].showcaseDistance * scale, points[t].elevation));
				// Overwritten on each point, so it ends as the last point's scaled x, not the
				// largest one.
				maxX = points[t].showcaseDistance * scale;
			} else {
				titi.add(new ChartPoint(points[t].distance * scale, points[t].elevation));
				maxX = points[t].distance * scale;
			}
		}
		maxValue += 2.0D;
		minValue -= 2.0F;
		new StringBuilder("size of titi: ").append(titi.size());
		new StringBuilder("size of toto: ").append(titi.size());
		// The bands take the padded minimum as the baseline their filled areas drop to.
		ElevationBands elevationBands = new ElevationBands(minValue);
		ChartSeries[] bands = elevationBands.buildBands();
		// Each band series gets its renderer at the same index, and the cursor pair is added last,
		// so series and renderers stay in step.
		for (int i = 0; i < bands.length; ++i) {
			dataset.addSeries(bands[i]);
			SeriesRenderer seriesRenderer = new SeriesRenderer();
			SeriesRenderer.PointStyle pointStyle = new SeriesRenderer.PointStyle(
					SeriesRenderer.PointStyle.FillType.BELOW);
			switch (i) {
			case 0:
				pointStyle.color = Color.argb(125, 0, 100, 255);
				break;
			case 1:
				pointStyle.color = Color.argb(125, 0, 175, 0);
				break;
			case 2:
				pointStyle.color = Color.argb(125, 255, 255, 0);
				break;
			case 3:
				pointStyle.color = Color.argb(125, 255, 100, 0);
				break;
			case 4:
				pointStyle.color = Color.argb(125, 255, 0, 0);
			}
			seriesRenderer.fillStyles.add(pointStyle);
			seriesRenderer.lineWidth = 6.0F;
			// A fully transparent line leaves only the fill below the band visible.
			seriesRenderer.color = Color.argb(0, 0, 0, 0);
			renderer.addSeriesRenderer(seriesRenderer);
		}
		renderer.axesColor = context.getResources().getColor(
				AppResources3.ColorIds.chartElevation);
		renderer.yLabelsColors[0] = context.getResources().getColor(
				AppResources3.ColorIds.chartElevation);
		renderer.labelsTextSize = settings.viewCount;
		renderer.legendTextSize = settings.viewCount;
		renderer.showGrid = true;
		renderer.marginsColor = -1;
		renderer.applyBackgroundColor = true;
		cursorSeries = new ChartSeries("");
		dataset.addSeries(cursorSeries);
		final SeriesRenderer tutu = new SeriesRenderer();
		tutu.color = Color.argb(255, 223, 120, 18);
		tutu.lineWidth = 6.0F;
		renderer.addSeriesRenderer(tutu);
		// bands always has five entries here, so this falls back to the first band's own maxX only
		// when the last point sits at x 0.
		if (bands.length > 0 && maxX == 0) {
			maxX = bands[0].maxX;
		}
		renderer.showLegend = false;
		renderer.disablePan();
		renderer.disableZoom();
		renderer.zoomButtonsVisible = false;
		renderer.axisTitleTextSize = 30.0F;
		renderer.xLabelsAngle = 0;
		renderer.yLabelsPadding = 40.0F;
		renderer.yTitles[0] = "Elevation";
		renderer.titleTextSize = 30.0F;
		int[] margins = new int[4];
		margins[0] = 30;
		margins[1] = 110;
		margins[2] = 0;
		margins[3] = 30;
		renderer.margins = margins;
		final ChartDataset tata = dataset;
		// If rebuild already runs on the UI thread, runOnUiThread executes the runnable at once;
		// otherwise it is queued, and updateCursor below may still see the previous view or null.
		Activity activity = (Activity) context;
		Runnable runnable = new Runnable() {
			final public void run() {

				Context localContext = context;
				ChartDataset localChartDataset = tata;
				ChartRenderer2 localChartRenderer = renderer;

				DatasetRendererValidator.validateSeriesCount(
						localChartDataset, localChartRenderer);
				ChartView localChartView = new ChartView(localChartDataset,
						localChartRenderer);
				// The old view is detached from its parent before a new one is made, so repeated
				// rebuilds don't stack views in the container.
				if (chartView != null && chartView.getParent() instanceof ViewGroup) {
					((ViewGroup) chartView.getParent()).removeView(chartView);
				}
				chartView = new GraphicalView(localContext, localChartView);

				container.addView(chartView);
			}
		};
		activity.runOnUiThread(runnable);
		updateCursor();
	}

	/**
	 * Only a changed scaled value triggers a redraw; e.g. with scale 0.001, 12000 is stored as 12.
	 */
	public final void setCursorTime(int cursorTime) {
		float scaledTime = cursorTime * scale;
		if (scaledTime != this.cursorTime) {
			this.cursorTime = scaledTime;
			updateCursor();
		}
	}

	public final void setCursorDistance(float distanceMeters) {
		distanceMeters *= scale;
		if (distanceMeters != cursorDistance) {
			cursorDistance = distanceMeters;
			updateCursor();
		}
	}

	/**
	 * The cursor is a two-point vertical series from minValue to maxValue at the scaled x.
	 * SHOWCASE follows the distance cursor and every other mode follows the time cursor; an x past
	 * maxX clears the series so no line shows.
	 */
	private void updateCursor() {
		if (chartView == null) {
			return;
		}
		if (mode == TrainingController.TrainingMode.SHOWCASE) {
			if (cursorDistance > maxX) {
				cursorSeries.clear();
			} else {
				cursorSeries.clear();
				cursorSeries.add(cursorDistance, minValue);
				cursorSeries.add(cursorDistance, maxValue);
			}
		} else {
			if (cursorTime > maxX) {
				cursorSeries.clear();
			} else {
				cursorSeries.clear();
				cursorSeries.add(cursorTime, minValue);
				cursorSeries.add(cursorTime, maxValue);
			}
		}
		chartView.d();
	}

	/**
	 * Splits the samples into five series by slope, reading samples, mode and scale from the
	 * enclosing manager; its own minValue, set by the constructor, is the baseline for band edges.
	 */
	final public class ElevationBands {

		public ElevationBands(float minValue2) {
			minValue = minValue2;
		}

		// slope bands: <= -2, <= 2, <= 5, <= 8 and above 8
		static final private int bandIndexOf(float slope) {
			// Returns -1 only for NaN, where every comparison is false; that is why callers test
			// for an index of 0 or more.
			int bandIdx = -1;
			if (slope <= -2) {
				bandIdx = 0;
			} else if (slope <= 2) {
				bandIdx = 1;
			} else if (slope <= 5) {
				bandIdx = 2;
			} else if (slope <= 8) {
				bandIdx = 3;
			} else if (slope > 8) {
				bandIdx = 4;
			}
			return bandIdx;
		}

		/**
		 * Each call replaces all five series with new ones.
		 */
		public final ChartSeries[] buildBands() {
			bands[0] = new ChartSeries("");
			bands[1] = new ChartSeries("");
			bands[2] = new ChartSeries("");
			bands[3] = new ChartSeries("");
			bands[4] = new ChartSeries("");
			// -1 lies in band 1, so the first sample counts as a band change whenever its own
			// slope is outside -2 to 2.
			float lastSlope = -1;
			for (int i = 0; i < samples.length; i++) {
				final int distanceMeters = samples[i].distance;
				final float showcaseDistance = samples[i].showcaseDistance;
				final float elevation = samples[i].elevation;
				final float slope = samples[i].slope;
				final int lastBandIdx = bandIndexOf(lastSlope);
				final int currentBandIdx = bandIndexOf(slope);
				// Unlike bandIndexOf, this puts NaN into band 4.
				int bandIdx = 0;
				if (slope <= -2) {
					bandIdx = 0;
				} else if (slope <= 2) {
					bandIdx = 1;
				} else if (slope <= 5) {
					bandIdx = 2;
				} else if (slope <= 8) {
					bandIdx = 3;
				} else {
					bandIdx = 4;
				}

				// on a band change, a baseline point just before the sample closes the filled area
				if (mode == TrainingController.TrainingMode.SHOWCASE) {
					if (lastBandIdx != currentBandIdx && lastBandIdx >= 0) {
						bands[bandIdx].add((float) (scale * showcaseDistance
								- 0.001 * scale), minValue);
					}
					{
						bands[bandIdx].add(scale * showcaseDistance, elevation);
					}
				} else {// Default
					if (lastBandIdx != currentBandIdx && lastBandIdx >= 0) {
						bands[bandIdx].add((float) (distanceMeters
								* scale - 0.001 * scale), minValue);
					}
					bands[bandIdx].add(distanceMeters * scale, elevation);
				}
				// From the second sample on, the point is also added to the previous sample's
				// band, so neighbouring bands meet at a shared edge; after a change that band then
				// drops to the baseline just after it. E.g. scale 1, slope 1 then 3 at 500 m: band
				// 2 gets (499.999, min) and (500, elev), and band 1 gets (500, elev) and (500.001,
				// min). With no change, the point lands twice in the same band.
				if (i > 0) {
					final int oldBand = bandIndexOf(lastSlope);
					final int newBand = bandIndexOf(slope);

					int oldBandIdx = 0;
					if (lastSlope <= -2) {
						oldBandIdx = 0;
					} else if (lastSlope <= 2) {
						oldBandIdx = 1;
					} else if (lastSlope <= 5) {
						oldBandIdx = 2;
					} else if (lastSlope <= 8) {
						oldBandIdx = 3;
					} else {
						oldBandIdx = 4;
					}

					if (mode == TrainingController.TrainingMode.SHOWCASE) {
						bands[oldBandIdx].add(scale * showcaseDistance,
								elevation);
						if (oldBand != newBand && oldBand >= 0) {
							bands[oldBandIdx].add((float) (scale
									* showcaseDistance + 0.001 * scale),
									minValue);
						}
					} else {// Default
						bands[oldBandIdx]
								.add(distanceMeters * scale, elevation);
						if (oldBand != newBand && oldBand >= 0) {
							bands[oldBandIdx].add((float) (distanceMeters
									* scale + 0.001 * scale),
									minValue);
						}
					}
				}
				lastSlope = slope;
			}
			return bands;
		}

		ChartSeries[] bands = new ChartSeries[5];

		float minValue = 100000;

	}
}
