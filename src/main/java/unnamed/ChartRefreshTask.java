/*
 * Runs every 500 ms once startSession schedules it. It posts a ChartRedrawTask to the activity's
 * UI thread when a chart exists, and toggles the shown training time while paused.
 */
package unnamed;

import com.jalrilia.trainingapps.helper.activity.play.ProfileTrainingActivity;

import org.achartengine.GraphicalView;

final class ChartRefreshTask implements Runnable {
    final TrainingSession session;

    ChartRefreshTask(TrainingSession session) {
        super();
        this.session = session;
    }

    public final void run() {
        // chart stays null until onResponse builds it, so no redraw is posted before then.
        if (this.session.chart != null) {
            final GraphicalView chartView = ((ProfileTrainingActivity) this.session.view).chartView;
            final ChartRefreshTask task = this;
            ((ProfileTrainingActivity)session.view).runOnUiThread(new ChartRedrawTask(task, chartView));
        }
        // While paused, the remaining time blinks
        if (this.session.paused) {
            // setPaused sets blinkFlag to true, so the first refresh after pausing passes -1 and
            // the next one shows timeSeconds.
            if (this.session.blinkFlag) {
                this.session.view.setTrainingTime(-1);
            } else {
                this.session.view.setTrainingTime(this.session.timeSeconds);
            }
            this.session.blinkFlag = !this.session.blinkFlag;
        }
    }
}
