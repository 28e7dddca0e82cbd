/*
 * Renders a ChartDataset onto an Android Canvas as lines or bars, using a ChartRenderer2. draw
 * finds the bounds of all points under the dataset and series locks, lets a fixed renderer range
 * replace them, draws the grid, then maps each point into the margin box.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws a dataset with its renderer as lines over x, each with its fills below, scaled to the
 * range of all points.
 */
public final class ChartView {
	public final ChartDataset dataset;
	public final ChartRenderer2 renderer;
	public static final int TYPE_LINE = 0;
	/** Bars centred on each x, one x unit wide less the renderer's bar spacing; series overlap. */
	public static final int TYPE_BAR = 1;
	final int type;

	public ChartView(ChartDataset dataset, ChartRenderer2 renderer) {
		this(dataset, renderer, TYPE_LINE);
	}

	public ChartView(ChartDataset dataset, ChartRenderer2 renderer, int type) {
		this.dataset = dataset;
		this.renderer = renderer;
		this.type = type;
	}

	public final void draw(Canvas canvas, int width, int height, Paint paint) {
		int[] m = renderer.margins;
		// Example: width 300, height 200 and margins {20, 30, 10, 20} give a plot box from x 30 to
		// 280 and from y 20 to 190.
		float left = m[1], top = m[0], right = width - m[3], bottom = height - m[2];
		if (renderer.applyBackgroundColor) {
			canvas.drawColor(renderer.marginsColor);
		}
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		synchronized (dataset) {
			for (ChartSeries series : dataset.series) {
				synchronized (series) {
					for (ChartPoint p : series.points) {
						minX = Math.min(minX, p.x);
						maxX = Math.max(maxX, p.x);
						minY = Math.min(minY, p.y);
						maxY = Math.max(maxY, p.y);
					}
				}
			}
		}
		// A range set on the renderer wins over the data's.
		double[] range = renderer.range;
		minX = Double.isNaN(range[0]) ? minX : range[0];
		maxX = Double.isNaN(range[1]) ? maxX : range[1];
		minY = Double.isNaN(range[2]) ? minY : range[2];
		maxY = Double.isNaN(range[3]) ? maxY : range[3];
		paint.setColor(renderer.axesColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		if (renderer.showGrid) {
			// Five evenly spaced horizontal lines: the top edge, each quarter line, and the bottom
			// edge.
			for (int i = 0; i <= 4; i++) {
				float y = top + (bottom - top) * i / 4;
				canvas.drawLine(left, y, right, y, paint);
			}
		}
		// With no points and no x range set, minX is still above maxX, so only the grid is drawn.
		if (minX > maxX) {
			return;
		}
		// A zero span, as with a single point, becomes 1 so the divisions below stay finite.
		double spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;
		if (type == TYPE_BAR) {
			// Half a bar's width in pixels. Example: a 250-pixel box with spanX 10 gives 25 pixels
			// per x unit, and barSpacing 0.2 then makes half 10.
			float half = (float) ((right - left) / spanX * (1 - renderer.barSpacing) / 2);
			paint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
				paint.setColor(renderer.seriesRenderers.get(i).color);
				ChartSeries series = dataset.series.get(i);
				synchronized (series) {
					for (ChartPoint p : series.points) {
						float x = (float) (left + (p.x - minX) / spanX * (right - left));
						// Values above maxY are clipped to the top edge, and a value at or below
						// minY draws no bar.
						float y = (float) (bottom - (Math.min(p.y, maxY) - minY) / spanY * (bottom - top));
						if (p.y > minY) {
							canvas.drawRect(x - half, y, x + half, bottom, paint);
						}
					}
				}
			}
			return;
		}
		for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
			ChartSeries series = dataset.series.get(i);
			SeriesRenderer style = renderer.seriesRenderers.get(i);
			Path line = new Path();
			float firstX = 0, lastX = 0;
			synchronized (series) {
				for (int j = 0; j < series.points.size(); j++) {
					ChartPoint p = series.points.get(j);
					// Example: with the box above and x running from 0 to 10, x 5 maps to 30 + 0.5
					// × 250 = 155.
					float x = (float) (left + (p.x - minX) / spanX * (right - left));
					float y = (float) (bottom - (p.y - minY) / spanY * (bottom - top));
					if (j == 0) {
						line.moveTo(x, y);
						firstX = x;
					} else {
						line.lineTo(x, y);
					}
					lastX = x;
				}
				if (series.points.isEmpty()) {
					// An empty series draws nothing; continue leaves the synchronized block and
					// releases its lock.
					continue;
				}
			}
			for (SeriesRenderer.PointStyle fill : style.fillStyles) {
				// Each fill closes the line down to the bottom edge at its first and last x. Fills
				// are drawn first so the stroked line sits on top.
				Path area = new Path(line);
				area.lineTo(lastX, bottom);
				area.lineTo(firstX, bottom);
				area.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(fill.color);
				canvas.drawPath(area, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(style.color);
			paint.setStrokeWidth(style.lineWidth);
			canvas.drawPath(line, paint);
		}
	}
}
