/*
 * Blinks or restores the current bar of the user series, which is series 3 of the chart dataset,
 * each time it runs. It reaches the session through its ChartRefreshTask, which posts it to the UI
 * thread. While the session is running the bar alternates between zero and the selected level.
 * While paused, the bar is put back solid once and then left alone.
 */
package unnamed;

import org.achartengine.GraphicalView;

final class ChartRedrawTask implements Runnable {
    final ChartRefreshTask refresh;
    final GraphicalView view;

    ChartRedrawTask(ChartRefreshTask refresh, GraphicalView view) {
        super();
        this.refresh = refresh;
        this.view = view;
    }

    public final void run() {
        IntervalChart chart;

        if (!this.refresh.session.paused) {
            chart = this.refresh.session.chart;
            // A negative lastIndex means no minute has been drawn yet, so there is no current bar
            // to blink.
            if (chart.lastIndex >= 0) {
                ChartSeries series = chart.graphData.getSeriesAt(3);
                // The bar index is the number of whole minutes elapsed: with totalDuration 1200
                // and lastIndex 1080, (1200 - 1080) / 60 = 2.
                int duration = (chart.totalDuration - chart.lastIndex) / 60;
                series.remove(duration);
                series.insert(duration, duration, chart.highlighted ? 0.0d : (double) chart.selectedIndex);
                // Flipping highlighted makes each call alternate the bar, so it is shown on one
                // refresh and hidden on the next.
                chart.highlighted = !chart.highlighted;
                // Removing and reinserting at slot 3 keeps the series paired with the renderer
                // that populateChart registered at index 3.
                chart.graphData.removeSeries(3);
                chart.graphData.insertSeries(3, series);
                this.view.d();
            }
        } else {
            chart = this.refresh.session.chart;
            // Only a bar left hidden by the blink needs restoring; once highlighted is true, later
            // paused runs change nothing.
            if (!chart.highlighted) {
                ChartSeries series = chart.graphData.getSeriesAt(3);
                int index;
                // When no minute has been drawn yet, the first bar, index 0, is restored.
                if (chart.lastIndex < 0) {
                    index = 0;
                } else {
                    index = (chart.totalDuration - chart.lastIndex) / 60;
                }
                // The remove is guarded, so an index at or past the item count is only inserted.
                if (index < series.getItemCount()) {
                    series.remove(index);
                }
                series.insert(index, (double) index, (double) chart.selectedIndex);
                chart.highlighted = true;
                chart.graphData.removeSeries(3);
                chart.graphData.insertSeries(3, series);
                this.view.d();
            }
        }
    }
}
