/*
 * Callback that receives the chart container once ChartFragment has inflated it.
 */
package unnamed;

import android.widget.LinearLayout;

public interface ChartViewListener {
    void onChartLayoutReady(LinearLayout chartView);
}
