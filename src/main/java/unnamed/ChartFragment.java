/*
 * Fragment that inflates a chart layout once, gives its chart_parent container a top padding and
 * the primary color, and hands the inner chart container to a ChartViewListener so other code can
 * fill it.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ChartFragment extends Fragment {

    private static int defaultPadding = 6;
    private AppConfig settings = AppConfig.getInstance();
    public View view = null;
    public ChartViewListener listener = null;
    private int padding = defaultPadding;
    private LinearLayout chartParent = null;

    // Fragment onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The inflated view is cached, so later calls return it unchanged and the listener is told
        // only on the first inflate; listener must be set before then.
        if (null == view) {
            // inflate our own layout
            view = inflater.inflate(R.layout.fragment_chart, parent, false);

            // apply padding to our parent element
            chartParent = (LinearLayout) view.findViewById(R.id.chart_parent);
            chartParent.setPadding(0, padding, 0, 0);
            chartParent.setBackgroundColor(getResources().getColor(R.color.primaryColor));

            // notify listener
            if (listener != null) {
                LinearLayout chartview = (LinearLayout) view.findViewById(R.id.chart);
                listener.onChartLayoutReady(chartview);
            }
        }

        return view;
    }

    /**
     * Before the view exists the value is only stored, and onCreateView applies it at inflation.
     */
    public final void setPadding(int val) {
        padding = val;

        // update layout now (if fragment is created)
        if (chartParent != null)
            chartParent.setPadding(0, padding, 0, 0);
    }

}
