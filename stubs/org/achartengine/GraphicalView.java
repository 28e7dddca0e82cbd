/*
 * Stand-in for achartengine's GraphicalView, which no registry serves: a View that draws the app's
 * chart model (unnamed.ChartView) and redraws on d().
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import unnamed.ChartView;

public class GraphicalView extends View {
	private final ChartView chart;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, ChartView chart) {
		super(context);
		this.chart = chart;
	}

	public ChartView getChart() {
		return chart;
	}

	/** Redraws the chart from any thread. */
	public void d() {
		postInvalidate();
	}

	/**
	 * achartengine's own view also pans and zooms on touch; this one only draws.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		chart.draw(canvas, getWidth(), getHeight(), paint);
	}
}
