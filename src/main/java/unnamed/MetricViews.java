/*
 * Groups the views that show one metric: a gauge with min and max labels, value and unit labels,
 * trend and plain icons, a footer and the root layout, all as public fields.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrilia.api.helper.ui.CustomGauge;

public final class MetricViews {
    public TextView minLabel;
    public TextView maxLabel;
    public CustomGauge gauge;
    public ImageView trendIcon;
    public TextView valueLabel;
    public TextView unitLabel;
    public LinearLayout footer;
    public RelativeLayout root;
    public ImageView icon;
}
