/*
 * Marks step 3 done and starts step 4's spinner for DeviceConnectFragment, which posts it to the
 * UI thread after any service discovery.
 */
package unnamed;

import android.view.View;

final class ConnectedStepsRunnable implements Runnable {
	final DeviceConnectFragment fragment;

	ConnectedStepsRunnable(DeviceConnectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.step3Progress.setVisibility(View.GONE);
		fragment.step3Icon.setVisibility(View.VISIBLE);

		fragment.step4Text.setVisibility(View.GONE);
		fragment.step4Progress.setVisibility(View.VISIBLE);
	}
}
