/*
 * Marks step 3 failed with the ic_delete icon and shows the error panel with its retry button;
 * posted when no discovered service matches BikeDevice.SERVICE_UUID.
 */
package unnamed;

import android.view.View;

final class CheckServiceMissingRunnable implements Runnable {
	final DeviceConnectCheckFragment fragment;

	CheckServiceMissingRunnable(DeviceConnectCheckFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		// Update step views
		fragment.step3Progress.setVisibility(View.GONE);
		fragment.step3Icon.setImageDrawable(fragment.getResources().getDrawable(android.R.drawable.ic_delete));
		fragment.step3Icon.setVisibility(View.VISIBLE);
		fragment.errorLayout.setVisibility(View.VISIBLE);
	}
}
