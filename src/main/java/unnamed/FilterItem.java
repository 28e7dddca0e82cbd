/*
 * Holds one filter's bounds, step, current value and bound widgets, and derives the label values
 * shown around the current value.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrilia.trainingapps.helper.filters.RangeSeekBar;

public final class FilterItem {
    int id;
    int minValue;
    int maxValue;
    String title;
    Drawable icon;
    RangeSeekBar<Integer> rangeBar;
    SeekBar seekBar;
    TextView minText;
    TextView maxText;
    int step;
    int value;
    boolean visible = true;

    public final int getDisplayMin() {
        int newValue = this.value - this.step;
        return newValue < this.minValue ? this.minValue : newValue;
    }

    /**
     * Returns value + step capped at maxValue, except that while value - step is at or below
     * minValue it returns maxValue: with range 0..300 and step 5, value 0 gives 300 and value 100
     * gives 105.
     */
    public final int getDisplayMax() {
        int newValue = this.value + this.step;
        int minValue = this.value - this.step;
        return newValue > this.maxValue ? this.maxValue : minValue <= this.minValue ? this.maxValue : newValue;
    }
}
