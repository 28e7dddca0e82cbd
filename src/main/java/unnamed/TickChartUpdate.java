/*
 * Advances the user bar once per minute of countdown. When the whole-minute part of the session's
 * timeSeconds changes, it zeroes the previous bar and draws the current bar at the workout level
 * plus the user offset, clamped into the chart range. It then records lastIndex, selectedIndex and
 * highlighted, which ChartRedrawTask blinks from. The session is read through the TickTask it
 * holds.
 */
package unnamed;

import org.achartengine.GraphicalView;

final class TickChartUpdate implements Runnable {
    final TickTask tick;
    final GraphicalView view;

    TickChartUpdate(TickTask task, GraphicalView view) {
        this.tick = task;
        this.view = view;
    }

    public final void run() {
        IntervalChart chart = this.tick.session.chart;
        int timeLeft = this.tick.session.timeSeconds;
        if (this.view != null) {
            int lastSecondsLeft = chart.lastIndex;
            int secondsLeft = timeLeft / 60;
            int last = lastSecondsLeft / 60;
            // Only minute boundaries pass: with lastIndex 1141, a timeLeft of 1140 gives 19 and
            // 19, so nothing happens, while 1139 gives 18 and triggers a redraw. Negative time
            // left is ignored.
            if (secondsLeft != last && timeLeft >= 0) {
                // time is the elapsed minute index, for example (1200 - 1140) / 60 = 1.
                int time = (chart.totalDuration - timeLeft) / 60;
                int lastLevel = -1;
                ChartSeries series = chart.graphData.getSeriesAt(3);
                // The bar of the finished minute is zeroed so that only the current minute stays
                // filled.
                if (time > 0) {
                    series.remove(time - 1);
                    series.insert(time - 1, time - 1, 0.0d);
                }
                if (time < series.getItemCount()) {
                    series.remove(time);
                }
                // The level comes from whichever of the start, middle and end lists covers this
                // minute: with 2 start and 3 middle levels, minute 3 reads middleLevels[1]. At
                // zero time left the level is 0, and past all lists it stays -1 before clamping.
                if (timeLeft == 0) {
                    lastLevel = 0;
                } else if (time < chart.startLevels.size()) {
                    lastLevel = chart.startLevels.get((int) time).intValue() + chart.offset;
                } else if (time >= chart.startLevels.size() && time < chart.startLevels.size() + chart.middleLevels.size()) {
                    lastLevel = chart.middleLevels.get(time - chart.startLevels.size()).intValue() + chart.offset;
                } else if (time >= chart.startLevels.size() + chart.middleLevels.size() && time < chart.startLevels.size() + chart.middleLevels.size() + chart.endLevels.size()) {
                    lastLevel = chart.endLevels.get((time - chart.startLevels.size()) - chart.middleLevels.size()).intValue() + chart.offset;
                }
                // Clamping keeps the bar inside minLevel..maxLevel: level 100 with offset 10 and
                // maxLevel 105 draws 105.
                if (lastLevel < chart.minLevel) {
                    lastLevel = chart.minLevel;
                }
                if (lastLevel > chart.maxLevel) {
                    lastLevel = chart.maxLevel;
                }
                series.insert(time, (double) time, (double) lastLevel);
                chart.selectedIndex = lastLevel;
                chart.graphData.removeSeries(3);
                chart.graphData.insertSeries(3, series);
                this.view.d();
                // The minute comparison above and ChartRedrawTask's bar index both rely on
                // timeLeft being stored here.
                chart.lastIndex = timeLeft;
                chart.highlighted = true;
            }
        }
    }
}
