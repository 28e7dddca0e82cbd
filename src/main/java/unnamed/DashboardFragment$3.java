/*
 * When run, copies one WorkoutTracker and one LiveMetrics snapshot into a DashboardFragment's user
 * views, where -1 in a field makes its view show "--" or keep its old text.
 */
package unnamed;

public final class DashboardFragment$3 implements Runnable {
	
	final DashboardFragment dashboard;
	final WorkoutTracker tracker;
	final LiveMetrics live;
	
	public DashboardFragment$3(DashboardFragment dashboardFragment, WorkoutTracker tracker, LiveMetrics live) {
		this.dashboard = dashboardFragment;
		this.tracker = tracker;
		this.live = live;
	}

	@Override
	public final void run() {
		
		// Distance
		if (Math.round(this.tracker.distance) != -1) {
			if (Math.round(this.tracker.distance) >= 10000) {
				this.dashboard.userLength.setText(AppUtils.formatDecimal(Math.round(this.tracker.distance) / 1000.0F) + " km");
			}
			else {
				this.dashboard.userLength.setText(Math.round(tracker.distance) + " m");
			}
		}
		
		// Heart rate
		if (this.live.power >= 0) {
			this.dashboard.userHeartRate.setText(live.power + " bpm");
		} else if (this.live.power == -2) {
			this.dashboard.userHeartRate.setText("? bpm");
		} else {
			this.dashboard.userHeartRate.setText("--");
		}

		// Cadence
		if (this.live.heartRate != -1) {
			this.dashboard.userCadence.setText(live.heartRate + " " + this.dashboard.cadenceUnit);
		} else {
			this.dashboard.userCadence.setText("--");
		}

		// Slope, only in default mode
		if (this.dashboard.displayMode == TrainingController.TrainingMode.DEFAULT) {
			if (tracker.normalSpeed != -1) {
				this.dashboard.userSlope.setText(AppUtils.formatDecimal(this.tracker.normalSpeed) + " %");
			}
		}
		
		// Speed
		if (live.slope != -1) {
			this.dashboard.userSpeed.setText(this.tracker.formatSpeed() + this.dashboard.speedUnit);
		} else {
			this.dashboard.userSpeed.setText("--");
		}

		// Power
		if (live.gear != -1) {
			// The int cast drops any fraction before " w" is added.
			this.dashboard.userPower.setText((int) live.gear + " w");
		} else {
			this.dashboard.userPower.setText("--");
		}
	}
}
