/*
 * When run, writes one slope value as a percentage into the video slope view, and also into the
 * user slope view in showcase mode.
 */
package unnamed;

public final class DashboardFragment$2 implements Runnable {
	
	final DashboardFragment dashboard;
	final float value;
	
	public DashboardFragment$2(DashboardFragment dashboardFragment, float value) {
		this.dashboard = dashboardFragment;
		this.value = value;
	}

	@Override
	public final void run() {
		this.dashboard.videoSlope.setText(AppUtils.formatDecimal(value) + "%");
		
		// In showcase mode the user slope follows the video slope
		if (this.dashboard.displayMode == TrainingController.TrainingMode.SHOWCASE) {
			this.dashboard.userSlope.setText(AppUtils.formatDecimal(value) + "%");
		}
	}
}
