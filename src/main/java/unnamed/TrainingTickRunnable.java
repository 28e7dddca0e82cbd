/*
 * Runs one tick of session bookkeeping for a TreadmillController, reading the controller's status
 * and machine type and writing its counters back directly. While the status is RUNNING, it
 * advances elapsedSeconds, distance and accumulatedDistance, then fires onDataUpdated. While the
 * status is PAUSED on a bike, it counts pauseCountdown down and moves the status to STOPPED when
 * it reaches zero.
 */
package unnamed;

final class TrainingTickRunnable implements Runnable {
    final TrainingTimerTask timerTask;

    TrainingTickRunnable(TrainingTimerTask task) {
        timerTask = task;
    }

    public final void run() {
        switch (timerTask.controller.getFtmStatus()) {
            case RUNNING:
                timerTask.controller.elapsedSeconds = timerTask.controller.elapsedSeconds + 1;
                // pollIntervalMs / 1000 is integer division, so the default 1000 gives a factor of
                // 1; at 12.0 each tick adds 12 / 3600 ≈ 0.00333.
                timerTask.controller.distance = timerTask.controller.distance + timerTask.controller.currentSpeed / 3600.0 * (double) (timerTask.controller.pollIntervalMs / 1000);
                double caloriesPerHour;
                switch (timerTask.controller.getFtmType()) {
                    case 0:
                        // With 70 kg and power 100 this is 70 + 381 = 451 per hour, so each
                        // one-second tick adds 451 / 3600 ≈ 0.125.
                        caloriesPerHour = (double) timerTask.controller.userWeight + 3.81 * (double) timerTask.controller.power;
                        timerTask.controller.accumulatedDistance = timerTask.controller.accumulatedDistance + caloriesPerHour / 3600.0 * (double) (timerTask.controller.pollIntervalMs / 1000);
                        break;
                    case 1:
                        caloriesPerHour = (double) timerTask.controller.userWeight * timerTask.controller.getSpeedMph() / 1.75 + (double) (timerTask.controller.power * 3);
                        timerTask.controller.accumulatedDistance = timerTask.controller.accumulatedDistance + caloriesPerHour / 3600.0 * (double) (timerTask.controller.pollIntervalMs / 1000);
                        break;
                    case 2:
                        Double speed = timerTask.controller.getSpeedMph();
                        // Speeds under 0.1 mph add nothing. For 3.0 mph, incline 1 and 70 kg: 70 ×
                        // (3 × 0.137 × 2 + 0.768 × 3 + 1) ≈ 288.8 per hour, about 0.080 per tick.
                        if (speed >= 0.1D && speed <= 3.7D) {
                            caloriesPerHour = (double) timerTask.controller.userWeight * (speed * 0.137 * (double) (timerTask.controller.incline + 1) + (0.768 * speed + 1.0));
                            timerTask.controller.accumulatedDistance = timerTask.controller.accumulatedDistance + caloriesPerHour / 3600.0 * (double) (timerTask.controller.pollIntervalMs / 1000);
                        } else if (speed > 3.7D) {
                            caloriesPerHour = (double) timerTask.controller.userWeight * (speed * 0.0685 * (double) (timerTask.controller.incline + 1) + (1.532 * speed + 1.0));
                            timerTask.controller.accumulatedDistance = timerTask.controller.accumulatedDistance + caloriesPerHour / 3600.0 * (double) (timerTask.controller.pollIntervalMs / 1000);
                        }
                        break;
                    default:
                        break;
                }

                timerTask.controller.listener.onDataUpdated();
                break;
            case PAUSED:
                if (timerTask.controller.isBike()) {
                    // setFtmStatus refills pauseCountdown to 60 on each bike PAUSED to RUNNING
                    // change, so at the default interval a bike paused for 60 ticks is stopped.
                    timerTask.controller.pauseCountdown = (short) (timerTask.controller.pauseCountdown - 1);
                    if (timerTask.controller.pauseCountdown == 0) {
                        timerTask.controller.setFtmStatus(TreadmillController.FtmStatus.STOPPED);
                    }
                }
                break;
            default:
                break;
        }

    }
}
