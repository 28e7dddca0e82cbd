/*
 * Touch handler for a chart view that pans with one finger and pinch-zooms with two. The
 * constructor takes render options from the renderer and creates a PanHelper or ZoomHelper only
 * for features that are enabled. onTouch remembers the last position of each pointer between
 * events, turns the movement since then into a pan or a zoom, and calls chartView.d() after each
 * handled move. Touch-down inside the zoom rectangle is sent to one of three view methods.
 * applyZoom limits how far a single move may change the zoom.
 */
package unnamed;

import android.graphics.RectF;
import android.view.MotionEvent;

import org.achartengine.GraphicalView;

/**
 * Zoom touch listener.
 */
public final class ZoomTouchListener implements TouchListener {

    /** The graphical view. */
    private GraphicalView chartView;

    /** The x last point. */
    private float lastX;

    /** The y last point. */
    private float lastY;

    /** The x2 last point. */
    private float lastX2;

    /** The y2 last point. */
    private float lastY2;

    /** The zoom's rectangle. */
    private RectF zoomRectangle = new RectF();

    /** The pan's helper. */
    private PanHelper panHelper;

    /** The zoom's helper. */
    private ZoomHelper zoomHelper;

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
    @SuppressWarnings("ConstantConditions")
    public ZoomTouchListener(GraphicalView chartView, BaseRenderer renderer) {

        this.chartView = chartView;
        zoomRectangle = this.chartView.getZoomRectangle();
        // Any renderer that is not an XYRenderer is cast to CategoryRenderer.
        if (renderer instanceof XYRenderer) {

            renderOptions = ((XYRenderer) renderer).getRenderOptions();
        } else {

            renderOptions = ((CategoryRenderer) renderer).getRenderOptions();
        }
        // A helper exists only for an enabled feature, and onTouch checks the same flags before
        // using it.
        if (renderOptions.isPanEnabled()) {

            panHelper = new PanHelper(renderer);
        }
        if (renderOptions.isZoomEnabled()) {

            zoomHelper = new ZoomHelper(renderer, true, 1.0f);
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

        final int action = event.getAction();
        if ((renderOptions != null) && (action == MotionEvent.ACTION_MOVE)) {

            // Both coordinates are -1 only after ACTION_POINTER_UP, so moves are ignored from then
            // until the next ACTION_DOWN records fresh positions.
            if ((lastX >= 0) || (lastY >= 0)) {

                final float currentX = event.getX(0);
                final float currentY = event.getY(0);
                // Zooms only when a second pointer is down and its last position is stored;
                // otherwise the move pans.
                if ((event.getPointerCount() > 1) && ((lastX2 >= 0) || (lastY2 >= 0)) && renderOptions.isZoomEnabled()) {

                    float zoomRate = 1;
                    final float currentX2 = event.getX(1);
                    final float currentY2 = event.getY(1);
                    final float deltaX = Math.abs(currentX - currentX2);
                    final float deltaY = Math.abs(currentY - currentY2);
                    final float oldDeltaX = Math.abs(lastX - lastX2);
                    final float oldDeltaY = Math.abs(lastY - lastY2);
                    // ky and ky2 are each pointer's vertical-to-horizontal movement ratio. A
                    // purely vertical move divides by zero and gives Infinity, which counts as
                    // vertical below.
                    final float ky = Math.abs(currentY - lastY) / Math.abs(currentX - lastX);
                    final float ky2 = Math.abs(currentY2 - lastY2) / Math.abs(currentX2 - lastX2);
                    final float threshold = 0.25f;
                    final float threshold2 = 3.73f;
                    // Both ratios at or below 0.25 means both fingers moved mostly horizontally,
                    // so only the x spread sets the rate.
                    if ((ky <= threshold) && (ky2 <= threshold)) {
                        // Pinch in X axis
                        zoomRate = deltaX / oldDeltaX;
                        // For example, fingers 100 px apart that move to 105 px apart give a rate
                        // of 1.05 on axis 1.
                        applyZoom(zoomRate, 1);

                    } else if ((ky >= threshold2) && (ky2 >= threshold2)) {
                        // Pinch in Y axis
                        zoomRate = deltaY / oldDeltaY;
                        applyZoom(zoomRate, 2);
                    } else {

                        // With a custom ZoomRate
                        if (Math.abs(currentX - lastX) >= Math.abs(currentY - lastY)) {

                            // When neither pointer moves clearly along one axis, the rate comes
                            // from the axis along which the first pointer moved further.
                            zoomRate = deltaX / oldDeltaX;
                        } else {

                            zoomRate = deltaY / oldDeltaY;
                        }
                        applyZoom(zoomRate, 0);
                    }

                    // The second pointer's position is stored only on zoom moves.
                    lastX2 = currentX2;
                    lastY2 = currentY2;
                } else if (renderOptions.isPanEnabled()) {

                    panHelper.pan(lastX, lastY, currentX, currentY);
                    // Panning clears the stored second pointer to 0.
                    lastX2 = 0;
                    lastY2 = 0;
                }

                lastX = currentX;
                lastY = currentY;

                chartView.d();
                return true;
            }

        } else if (action == MotionEvent.ACTION_DOWN) {

            lastX = event.getX(0);
            lastY = event.getY(0);

            if ((renderOptions != null) && renderOptions.isZoomEnabled()) {

                // x decides the third of the rectangle: for a 90-wide rectangle at left 0, x 20
                // calls a(), x 50 calls b() and x 70 calls c().
                if (zoomRectangle.contains(lastX, lastY)) {

                    // left, middle and right third of the zoom rectangle
                    if (lastX < (zoomRectangle.left + (zoomRectangle.width() / 3f))) {

                        chartView.a();
                    } else
                    if (lastX < (zoomRectangle.left + ((zoomRectangle.width() * 2) / 3f))) {

                        chartView.b();
                    } else
                    {

                        chartView.c();
                    }
                    return true;
                }
            }
        } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP)) {

            // ACTION_UP and ACTION_POINTER_UP both clear all stored positions.
            lastX = 0;
            lastY = 0;
            lastX2 = 0;
            lastY2 = 0;
            if (action == MotionEvent.ACTION_POINTER_UP) {

                lastX = -1;
                lastY = -1;
            }

        }

        // Events not consumed above are reported as handled unless passTouchThrough is set.
        return !renderOptions.passTouchThrough;
    }

    /**
     * Apply the zoom.
     * 
     * @param zoomRate
     *            the zoom rate
     * @param axis
     *            the axis to apply the zoom
     */
    private void applyZoom(float zoomRate, int axis) {

        final float minRate = 0.9f;
        final float maxRate = 1.1f;
        // The rate is clamped to [0.9, 1.1], and only rates strictly inside that range are
        // applied, so a clamped value is dropped: 1.05 is applied, while 1.3 becomes 1.1 and is
        // skipped.
        zoomRate = Math.min(Math.max(zoomRate, minRate), maxRate);
        if ((zoomRate > minRate) && (zoomRate < maxRate)) {

            zoomHelper.zoomRate = zoomRate;
            zoomHelper.apply(axis);
        }

    }

}
