/*
 * Turns a needle view to a resistance value inside a range given beforehand. Since min and max
 * both start at -1, setLabel does nothing until setRange has run, and after release it returns
 * early.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The resistance dial of the interval screen: the needle image turns over the scale image to the
 * shown resistance, from -135 degrees at the bottom of the range to 135 at the top.
 */
public final class ResistanceDial {
    private ImageView dial;
    private int min = -1;
    private int max = -1;

    public ResistanceDial(Context context, LinearLayout layout, ImageView dial, ImageView dialValues, boolean visible) {
        this.dial = dial;
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A range whose top is not above its bottom leaves the needle where it is. */
    public final void setRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public final void setLabel(String resistance) {
        if (dial == null || max <= min) {
            return;
        }
        // A label that is not a number makes parseFloat throw NumberFormatException.
        float value = Math.max(min, Math.min(max, Float.parseFloat(resistance)));
        // With range 0 to 10, label 5 gives 270 * 5 / 10 - 135 = 0 degrees, and label 12 is
        // clamped to 10, giving 135.
        dial.setRotation(270f * (value - min) / (max - min) - 135f);
    }

    public final void release() {
        if (dial != null) {
            dial.clearAnimation();
        }
        dial = null;
    }
}
