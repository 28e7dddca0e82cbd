/*
 * Forwards each Timer tick to the controller's pollHandler, so TrainingTickRunnable runs on the
 * handler's thread.
 */
package unnamed;

import java.util.TimerTask;

final class TrainingTimerTask extends TimerTask {
    final TreadmillController controller;

    TrainingTimerTask(TreadmillController controller) {
        this.controller = controller;
    }

    public final void run() {
        controller.pollHandler.post(new TrainingTickRunnable(this));
    }
}
