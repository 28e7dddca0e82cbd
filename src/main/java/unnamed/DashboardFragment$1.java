/*
 * When run, writes one distance-and-speed reading into a DashboardFragment's video length and
 * speed views.
 */
package unnamed;

public final class DashboardFragment$1 implements Runnable {
	
	final DashboardFragment dashboard;
	final DistanceData distanceData;
	
	public DashboardFragment$1(DashboardFragment dashboardFragment, DistanceData distanceData) {
		this.dashboard = dashboardFragment;
		this.distanceData = distanceData;
	}

	@Override
	public final void run() {
		// From 10000 up the distance is shown in kilometres, e.g. 12500 gives formatDecimal(12.5)
		// plus " km".
		if (this.distanceData.distance >= 10000) {
			this.dashboard.videoLength.setText(AppUtils.formatDecimal(this.distanceData.distance / 1000.0F) + " km");
		} else {
			this.dashboard.videoLength.setText(this.distanceData.distance + " m");
		}
		
		this.dashboard.videoSpeed.setText(this.distanceData.speed + this.dashboard.speedUnit);
	}
}
