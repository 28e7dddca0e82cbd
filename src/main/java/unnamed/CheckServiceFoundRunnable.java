/*
 * Marks step 3 done and starts step 4's spinner; DeviceConnectCheckFragment posts it to the UI
 * thread once the expected GATT service is found.
 */
package unnamed;

import android.view.View;

final class CheckServiceFoundRunnable implements Runnable {
	final DeviceConnectCheckFragment fragment;

	CheckServiceFoundRunnable(DeviceConnectCheckFragment fragment) {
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
