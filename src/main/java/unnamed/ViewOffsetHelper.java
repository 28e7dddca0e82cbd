/*
 * Keeps a view shifted by target offsets from the position recorded at layout.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewOffsetHelper
{
    public int layoutTop;
    private int layoutLeft;
    public int targetOffsetTop;
    public int targetOffsetLeft;
    private final View view;

    public ViewOffsetHelper(View view1)
    {
        view = view1;
    }

    /**
     * Call this after the view is laid out: its current top and left become the baseline, and then
     * the targets are reapplied.
     */
    public final void captureLayout()
    {
        layoutTop = view.getTop();
        layoutLeft = view.getLeft();
        applyOffsets();
    }

    public final void applyOffsets()
    {
        // Moves the view by the gap between the wanted and the current shift. Example: layoutTop
        // 100, a current top of 110 and a target of 30 shift it by 20, to 130.
        ViewCompat.offsetTopAndBottom(view, targetOffsetTop - (view.getTop() - layoutTop));
        ViewCompat.offsetLeftAndRight(view, targetOffsetLeft - (view.getLeft() - layoutLeft));
    }

    /**
     * Returns true only when the offset changed and was applied.
     */
    public final boolean setTopOffset(int offset)
    {
        if(targetOffsetTop != offset)
        {
            targetOffsetTop = offset;
            applyOffsets();
            return true;
        } else
        {
            return false;
        }
    }
}
