package unnamed;

import org.achartengine.GraphicalView;

/**
 * Runs on the UI thread. While running, the current user bar flips between 0 and selectedIndex on
 * each 500 ms refresh; lastIndex < 0 means no bar has been placed yet.
 */
final class ChartRedrawTask implements Runnable {
    final ChartRefreshTask refresh;
    final GraphicalView view;

    ChartRedrawTask(ChartRefreshTask refresh, GraphicalView view1) {
        super();
        this.refresh = refresh;
        this.view = view1;
    }

    public final void run() {
        IntervalChart chart2;

        if (!this.refresh.session.paused) {
            chart2 = this.refresh.session.chart;
            if (chart2.lastIndex >= 0) {
                ChartSeries series = chart2.graphData.getSeriesAt(3);
                int duration = (chart2.totalDuration - chart2.lastIndex) / 60;
                series.remove(duration);
                series.insert(duration, duration, chart2.highlighted ? 0.0d : (double) chart2.selectedIndex);
                chart2.highlighted = !chart2.highlighted;
                chart2.graphData.removeSeries(3);
                chart2.graphData.insertSeries(3, series);
                this.view.d();
            }
        } else {
            // While paused the bar is drawn once at full level and left steady. With no bar placed
            // yet, bar 0 is used.
            chart2 = this.refresh.session.chart;
            if (!chart2.highlighted) {
                ChartSeries series = chart2.graphData.getSeriesAt(3);
                int index;
                if (chart2.lastIndex < 0) {
                    index = 0;
                } else {
                    index = (chart2.totalDuration - chart2.lastIndex) / 60;
                }
                if (index < series.getItemCount()) {
                    series.remove(index);
                }
                series.insert(index, (double) index, (double) chart2.selectedIndex);
                chart2.highlighted = true;
                chart2.graphData.removeSeries(3);
                chart2.graphData.insertSeries(3, series);
                this.view.d();
            }
        }
    }
}
