/*
 * A View with two thumbs over a horizontal track that selects a range of a numeric type. The
 * selection is held as doubles and mapped to pixels by toScreen and back by fromScreen. On
 * ACTION_DOWN the nearer thumb is chosen and then moved for the rest of the gesture, without
 * passing the other thumb. Values go to the listener rounded into Integer or Long: on each move
 * when asked to, and always on ACTION_UP.
 */
package com.jalrilia.trainingapps.helper.filters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range of whole values between an absolute minimum and
 * maximum. Dragging moves the nearer thumb; the listener hears the values while dragging (when
 * asked to) and when the thumb is let go.
 */
public class RangeSeekBar<T extends Number> extends View {
    /**
     * Thumb radius in pixels. The track is inset by this much at each end, so a thumb at either
     * end stays inside the view.
     */
    private static final float THUMB_RADIUS = 24;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final T absoluteMin;
    private final T absoluteMax;
    /**
     * Held unrounded during a drag. Only toValue rounds them for the listener.
     */
    private double selectedMin;
    private double selectedMax;
    /**
     * Chosen at ACTION_DOWN and kept for the rest of the gesture.
     */
    private boolean draggingMin;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        this.selectedMin = absoluteMin.doubleValue();
        this.selectedMax = absoluteMax.doubleValue();
        // The minimum height is two radii, 48 pixels.
        setMinimumHeight((int) (THUMB_RADIUS * 2));
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(T minValue, T maxValue);

        void onRangeSeekBarStopTracking(T minValue, T maxValue);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setSelectedMinValue(T value) {
        selectedMin = value.doubleValue();
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = value.doubleValue();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        // Rounds half up: for example, 12.6 gives 13 and 12.5 gives 13.
        long rounded = Math.round(value);
        // Integer bounds give Integer values. Anything else is returned as a Long.
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) rounded);
        }
        return (T) Long.valueOf(rounded);
    }

    private float toScreen(double value) {
        double span = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        // A zero span places both thumbs at the left end instead of dividing by zero.
        double share = span == 0 ? 0 : (value - absoluteMin.doubleValue()) / span;
        // For example, with a width of 448 and a range of 0..100, the value 25 is drawn at 24 +
        // 0.25 × 400 = 124.
        return (float) (THUMB_RADIUS + share * (getWidth() - 2 * THUMB_RADIUS));
    }

    private double fromScreen(float x) {
        // Math.max(1, …) keeps the divisor positive on a view narrower than two thumbs.
        double share = (x - THUMB_RADIUS) / Math.max(1, getWidth() - 2 * THUMB_RADIUS);
        // Touches beyond either end are pinned to the absolute minimum or maximum.
        share = Math.max(0, Math.min(1, share));
        return absoluteMin.doubleValue() + share * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double value = fromScreen(event.getX());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The nearer thumb is chosen, and ties go to the minimum thumb. For example, with
            // 20..80, a touch at 50 moves the minimum.
            draggingMin = Math.abs(value - selectedMin) <= Math.abs(value - selectedMax);
        }
        if (draggingMin) {
            // The thumbs can meet but never cross. Dragging the minimum past the maximum stops it
            // at the maximum.
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        invalidate();
        if (listener != null) {
            T min = toValue(selectedMin);
            T max = toValue(selectedMax);
            // ACTION_UP always reports the stop. Other actions report only when
            // notifyWhileDragging is set.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onRangeSeekBarStopTracking(min, max);
            } else if (notifyWhileDragging) {
                listener.onRangeSeekBarValuesChanged(min, max);
            }
        }
        // Returning true after ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(6);
        paint.setColor(Color.LTGRAY);
        // The full track is drawn grey first. The selected span and both thumbs are then drawn
        // over it in blue, with thumbs of half the radius.
        canvas.drawLine(THUMB_RADIUS, y, getWidth() - THUMB_RADIUS, y, paint);
        paint.setColor(Color.rgb(30, 90, 168));
        canvas.drawLine(toScreen(selectedMin), y, toScreen(selectedMax), y, paint);
        canvas.drawCircle(toScreen(selectedMin), y, THUMB_RADIUS / 2, paint);
        canvas.drawCircle(toScreen(selectedMax), y, THUMB_RADIUS / 2, paint);
    }
}
