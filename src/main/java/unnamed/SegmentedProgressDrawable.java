/*
 * Draws a horizontal bar split into segmentCount equal segments with rounded outer ends, filled by
 * the drawable's level read as a percentage, so a level of 100 reaches the right end. Segments
 * before the progress point use segmentColor; the segment that holds the point is split at it, and
 * it and every segment after it use activeColor. A second pass puts a black-ringed marker in each
 * gap the progress has passed, and a last marker sits at the progress point itself. onLevelChange
 * invalidates, so setLevel alone triggers a redraw.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class SegmentedProgressDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final RectF segmentRect = new RectF();
    private final int activeColor;
    private final int segmentColor;
    /**
     * Horizontal inset in pixels on each side; the bar spans bounds width minus twice this value.
     */
    public float padding = 20;
    private float baseStroke = 2.0F;
    private float scale = 1.0F;
    private int segmentCount;


    public SegmentedProgressDrawable(int colorOne, int colorTwo, int segments, float dp) {

        this.activeColor = colorTwo;
        this.segmentColor = colorOne;
        this.segmentCount = segments;

        // scale is 2 divided by dp, so each value divided by scale later equals half that value
        // times dp; for example, strokeWidth becomes 6 times dp.
        this.scale = baseStroke / dp;

        new StringBuilder("dp is ").append(dp).append(" | scale is ").append(this.scale);

        this.paint.setAntiAlias(true);
    }

    @Override
    protected final boolean onLevelChange(int level) {
        // Returning true tells the framework that the level change affects how the drawable looks.
        invalidateSelf();
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
        float progress = getLevel() / 100.0F;
        Rect r = getBounds();

        // strokeWidth here is the top and bottom inset of the bar, not a line width; with dp 2 it
        // is 12 pixels.
        float strokeWidth = 12.0F / scale;
        int leftOffset = r.width() - (int) (padding * 2);
        int h = r.height();
        float spaceWidth = leftOffset * 0.01F;
        // Each of the segmentCount minus 1 gaps takes 1% of the usable width. For example, bounds
        // 440 wide with padding 20 give usable 400, gap 4 and, for 4 segments, width (400 - 12) /
        // 4 = 97, so the last segment ends at 20 + 3 × 101 + 97 = 420.
        float width = (leftOffset - spaceWidth * (segmentCount - 1)) / (float) segmentCount;

        segmentRect.set(0.0F, strokeWidth, width, h - strokeWidth);

        this.paint.setColor(segmentColor);

        segmentRect.offset(padding, 0.0F);

        for (int i = 0; i < segmentCount; i++) {

            float left = (float) i / (float) segmentCount, right = (float) (i + 1) / (float) segmentCount;

            // A segment lies wholly on one side of the point unless left ≤ progress ≤ right, so a
            // point on a boundary splits both neighbouring segments, one of them at zero width.
            if ((left > progress) || (progress > right)) {

                // The first and last segments get a 10 pixel oval cap, overlapped by a rectangle
                // that starts 5 pixels in, which rounds the bar's outer ends.
                if (i == 0) {
                    RectF f = new RectF();
                    f.set(segmentRect.left, segmentRect.top, segmentRect.left + 10.0F, segmentRect.bottom);
                    canvas.drawOval(f, this.paint);
                    canvas.drawRect(segmentRect.left + 5.0F, segmentRect.top, segmentRect.right,
                            segmentRect.bottom, this.paint);
                } else if (i == segmentCount - 1) {
                    RectF rightCap = new RectF();
                    rightCap.set(segmentRect.right - 10.0F, segmentRect.top, segmentRect.right,
                            segmentRect.bottom);
                    canvas.drawOval(rightCap, this.paint);
                    canvas.drawRect(segmentRect.left, segmentRect.top, segmentRect.right - 5.0F,
                            segmentRect.bottom, this.paint);
                } else {
                    canvas.drawRect(segmentRect, this.paint);
                }
            } else {
                // Pixel offset of the point inside this segment: for 4 segments of width 50 and
                // progress 0.30, segment 1 (left 0.25) gives 0.05 × 4 × 50 = 10 pixels.
                float activePart = ((progress - left) * ((float) segmentCount * width));
                float truePart = segmentRect.left + activePart;
                float trueOffset = truePart - segmentRect.left;

                if (i == 0) {
                    RectF left1seg = new RectF();
                    left1seg.set(segmentRect.left, segmentRect.top, segmentRect.left + 10.0F,
                            segmentRect.bottom);
                    canvas.drawOval(left1seg, this.paint);
                    canvas.drawRect(segmentRect.left + 5.0F, segmentRect.top, truePart,
                            segmentRect.bottom, this.paint);
                } else if (i == segmentCount - 1) {
                    canvas.drawRect(segmentRect.left, segmentRect.top, truePart - 5.0F,
                            segmentRect.bottom, this.paint);
                } else {
                    canvas.drawRect(segmentRect.left, segmentRect.top, truePart,
                            segmentRect.bottom, this.paint);
                }

                // The colour switches here and is not reset in the loop, so every later segment is
                // drawn in activeColor.
                this.paint.setColor(activeColor);

                // When the point sits within the first 5 pixels of the first segment, the active
                // part starts 5 pixels after the point so it does not cover the left cap.
                if (i == 0 && trueOffset < 5.0F) { // on left edge
                    canvas.drawRect(truePart + 5.0F, segmentRect.top, segmentRect.right,
                            segmentRect.bottom, this.paint);
                } else if (i == segmentCount - 1) {
                    RectF rightCap = new RectF();
                    rightCap.set(segmentRect.right - 10.0F, segmentRect.top, segmentRect.right,
                            segmentRect.bottom);
                    canvas.drawOval(rightCap, this.paint);
                    canvas.drawRect(truePart, segmentRect.top,
                            segmentRect.right - 5.0F, segmentRect.bottom, this.paint);
                } else {
                    canvas.drawRect(truePart, segmentRect.top,
                            segmentRect.right, segmentRect.bottom, this.paint);
                }
            }

            segmentRect.offset(segmentRect.width() + spaceWidth, 0.0F);
        }

        // second pass, draw markers between completed segments
        segmentRect.set(0.0F, strokeWidth, width, h - strokeWidth);
        // Starts one segment step in, so segmentRect.left minus half a gap is the centre of the
        // gap after segment 0.
        segmentRect.offset(segmentRect.width() + spaceWidth, 0.0F);
        segmentRect.offset(padding, 0.0F);

        for (int i = 0; i < segmentCount; ++i) {
            float right1 = (float) (i + 1) / (float) segmentCount;
            // Markers are drawn only for segments whose right edge is before the point, and the
            // rectangle moves only after a marker, so the markers fill consecutive gaps from the
            // left.
            if (right1 < progress) {
                this.paint.setColor(Color.BLACK);
                // Three circles of shrinking radius (h/2 minus dp, 3.5 dp and 5.75 dp) give a
                // black ring, a coloured ring and a black centre.
                canvas.drawCircle(segmentRect.left - spaceWidth / 2.0F, h / 2, h / 2 - 2.0f / scale, paint);
                paint.setColor(activeColor);
                canvas.drawCircle(segmentRect.left - spaceWidth / 2.0F, h / 2, h / 2 - 7.0f / scale, paint);
                paint.setColor(Color.BLACK);
                canvas.drawCircle(segmentRect.left - spaceWidth / 2.0F, h / 2, h / 2 - 11.5f / scale, paint);
                segmentRect.offset(segmentRect.width() + spaceWidth, 0.0F);
            }
        }

        // then output the active marker
        float curPadding = leftOffset * progress;
        // The marker centre follows the progress linearly; for usable width 400, padding 20 and
        // progress 0.3 it sits at x = 140.
        float newPadding = padding + curPadding;
        this.paint.setColor(Color.BLACK);
        canvas.drawCircle(newPadding, h / 2, h / 2 - 2.0f / scale, paint);
        paint.setColor(segmentColor);
        canvas.drawCircle(newPadding, h / 2, h / 2 - 7.0f / scale, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(newPadding, h / 2, h / 2 - 11.5f / scale, paint);

        segmentRect.offset(segmentRect.width() + spaceWidth, 0.0F);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
    }

    @Override
    public final int getOpacity() {
        // Reported as translucent because only the bar and markers are painted, so the rest of the
        // bounds stays uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
