package unnamed;

import android.graphics.RectF;
import android.view.MotionEvent;

import org.achartengine.GraphicalView;

/**
 * Pan touch listener.
 */
public final class PanTouchListener implements TouchListener {

    /** The graphical view. */
    private GraphicalView chartView;

    /** The x last point. */
    private float lastX;

    /** The y last point. */
    private float lastY;

    /** The zoom's rectangle. */
    private RectF zoomRectangle = new RectF();

    /** The pan's helper. */
    private PanHelper panHelper;

    /** The render options for the current renderer. */
    private RenderOptions renderOptions;

    /**
     * Constructor.
     * 
     * @param chartView
     *            the chart view
     * @param renderer
     *            the renderer
     */
    public PanTouchListener(GraphicalView chartView, BaseRenderer renderer) {

        this.chartView = chartView;
        zoomRectangle = this.chartView.getZoomRectangle();
        // Any renderer that is not an XYRenderer must be a CategoryRenderer, or the cast throws
        // ClassCastException.
        if (renderer instanceof XYRenderer) {

            renderOptions = ((XYRenderer) renderer).getRenderOptions();
        } else {

            renderOptions = ((CategoryRenderer) renderer).getRenderOptions();
        }
        // panHelper exists only when pan is enabled, and onTouch checks the same flag before using
        // it.
        if (renderOptions.isPanEnabled()) {

            panHelper = new PanHelper(renderer);
        }

    }

    /**
     * Handle touch event.
     * 
     * @param event
     *            the event
     * @return whether the event was handled
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public final boolean onTouch(MotionEvent event) {

        boolean res = true;

        final int action = event.getAction();
        if ((renderOptions != null) && action == MotionEvent.ACTION_MOVE) {

            if ((lastX >= 0) || (lastY >= 0)) {

                // getX() without an index reads the first pointer, so extra fingers are ignored
                // here.
                final float currentX = event.getX();
                final float currentY = event.getY();

                if (renderOptions.isPanEnabled()) {

                    panHelper.pan(lastX, lastY, currentX, currentY);
                }

                lastX = currentX;
                lastY = currentY;

                chartView.d();
                return res;
            }

        } else if (action == MotionEvent.ACTION_DOWN) {

            // Remember where we started (for dragging)
            lastX = event.getX();
            lastY = event.getY();

            if ((renderOptions != null) && renderOptions.isZoomEnabled()) {

                // A down inside the zoom rectangle is split into thirds of its width, and each
                // third consumes the event.
                if (zoomRectangle.contains(lastX, lastY)) {

                    // left, middle and right third of the zoom rectangle
                    if (lastX < (zoomRectangle.left + (zoomRectangle.width() / 3f))) {

                        chartView.a();
                        return res;
                    } else if (lastX < (zoomRectangle.left + ((zoomRectangle.width() * 2) / 3f))) {

                        chartView.b();
                        return res;
                    } else {

                        chartView.c();
                        return res;
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {

            // Only ACTION_UP resets the anchor. ACTION_POINTER_UP falls through to the final
            // return.
            lastX = 0;
            lastY = 0;
        }

        // Moves and rectangle taps always return true. Other events are consumed unless
        // passTouchThrough is set.
        res = !renderOptions.passTouchThrough;
        return res;
    }
}
