/*
 * A custom View that draws an arc gauge. setOptions turns colour resource ids into colours and
 * sets the cap, the angles and the value range, then calls setValue. setValue stores the value and
 * invalidates the view. onDraw then draws the full track and, over it, the filled share in the
 * point colour. Several setOptions arguments are accepted but never used.
 */
package com.jalrilia.api.helper.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arc gauge: a track of sweepAngle degrees from startAngle, filled up to the value's share of
 * startValue..endValue.
 */
public class CustomGauge extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Stroke width in pixels. It also sets how far onDraw insets the arc's bounds.
     */
    private int strokeWidth;
    private int strokeColor;
    private int startAngle;
    private int sweepAngle;
    private int startValue;
    private int endValue;
    private int value;
    private int pointColor;

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // STROKE makes drawArc trace an outline of strokeWidth rather than fill a wedge.
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Colours are resource ids; strokeCap is a Paint.Cap name. The end colour, point size and
     * dividers are not drawn: the fill is one colour.
     */
    public void setOptions(Context context, int strokeWidth, int strokeColorRes, String strokeCap, int startAngle, int sweepAngle,
                           int startValue, int endValue, int value, int pointStartColorRes, int pointEndColorRes, int pointSize,
                           int dividerColorRes, int dividerSize, boolean dividerDrawFirst, boolean dividerDrawLast) {
        this.strokeWidth = strokeWidth;
        this.strokeColor = context.getResources().getColor(strokeColorRes);
        // Paint.Cap.valueOf needs an exact constant name such as "ROUND" or "BUTT". Any other
        // string throws IllegalArgumentException.
        paint.setStrokeCap(Paint.Cap.valueOf(strokeCap));
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.startValue = startValue;
        this.endValue = endValue;
        this.pointColor = context.getResources().getColor(pointStartColorRes);
        // setValue calls invalidate, so the new options and value appear on the next draw.
        setValue(value);
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawArc centres the stroke on the oval's edge. Insetting by half the stroke keeps the
        // whole stroke inside the view.
        float inset = strokeWidth / 2f;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
        // An empty or reversed range would divide by zero or give a negative share, so then only
        // the track is drawn.
        if (endValue > startValue) {
            paint.setColor(pointColor);
            // The fill's sweep is sweepAngle times the value's share of the range. For example,
            // start 0, end 100, value 25 and sweep 270 give a fill of 67.5 degrees from
            // startAngle.
            canvas.drawArc(rect, startAngle, sweepAngle * (float) (value - startValue) / (endValue - startValue), false, paint);
        }
    }
}
