package com.carto.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.carto.components.Layers;
import com.carto.components.Options;
import com.carto.core.MapPos;
import com.carto.layers.Layer;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.VectorElement;

/**
 * Stand-in for the Carto map SDK's MapView (a map renderer, not rebuilt here). It keeps the focus
 * position and zoom of a Web Mercator view, turns a tap into a map position for the listener, and
 * draws the balloons of its vector layers as labelled dots on a plain background.
 */
public class MapView extends View {
    private static final double WORLD_METERS = 2 * Math.PI * 6378137.0;
    private final Layers layers = new Layers();
    private final Options options = new Options();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MapEventListener mapEventListener;
    private MapPos focusPos = new MapPos(0, 0);
    private float zoom;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(28);
    }

    /** A licence check's stand-in: it always refuses. */
    public static boolean registerLicense(String licenseKey, Context context) {
        return false;
    }

    public Layers getLayers() {
        return layers;
    }

    public Options getOptions() {
        return options;
    }

    public void setMapEventListener(MapEventListener listener) {
        this.mapEventListener = listener;
    }

    /**
     * The duration is ignored and the focus jumps at once, while the SDK animates the move over
     * that many seconds.
     */
    public void setFocusPos(MapPos pos, float durationSeconds) {
        focusPos = pos;
        postInvalidate();
    }

    /**
     * As with the focus, the zoom changes at once here, where the SDK animates it over the given
     * duration.
     */
    public void setZoom(float zoom, float durationSeconds) {
        this.zoom = zoom;
        postInvalidate();
    }

    /**
     * These are empty in the stub, while the SDK's MapView pauses and resumes its rendering
     * surface in these lifecycle calls.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    private double metersPerPixel() {
        return WORLD_METERS / (256 * Math.pow(2, zoom));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every finger lift counts as a click here, even after a drag, and the stub has none of
        // the SDK's pan and pinch-zoom gestures.
        if (event.getAction() == MotionEvent.ACTION_UP && mapEventListener != null) {
            double x = focusPos.getX() + (event.getX() - getWidth() / 2f) * metersPerPixel();
            double y = focusPos.getY() - (event.getY() - getHeight() / 2f) * metersPerPixel();
            mapEventListener.onMapClicked(new MapClickInfo(new MapPos(x, y)));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(170, 211, 223));
        for (Layer layer : layers.layers) {
            if (layer instanceof VectorLayer) {
                for (VectorElement element : ((VectorLayer) layer).dataSource.elements) {
                    if (element instanceof BalloonPopup) {
                        BalloonPopup balloon = (BalloonPopup) element;
                        float x = (float) (getWidth() / 2f + (balloon.pos.getX() - focusPos.getX()) / metersPerPixel());
                        float y = (float) (getHeight() / 2f - (balloon.pos.getY() - focusPos.getY()) / metersPerPixel());
                        paint.setColor(Color.rgb(200, 30, 30));
                        canvas.drawCircle(x, y, 10, paint);
                        paint.setColor(Color.BLACK);
                        canvas.drawText(balloon.title.replace("\r\n", " "), x + 14, y, paint);
                    }
                }
            }
        }
    }
}
