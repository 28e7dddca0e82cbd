/*
 * Fires 5000 ms after updateStepViews starts a connection attempt; if onConnected has not set
 * deviceReady by then, it drops the attempt and marks step 2 as failed with the error panel shown.
 */
package unnamed;

import android.view.View;

final class CheckRetryTimeoutRunnable implements Runnable {
	final DeviceConnectCheckFragment fragment;

	CheckRetryTimeoutRunnable(DeviceConnectCheckFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		if(fragment.deviceReady) return; // Already connected
		if(fragment.getActivity()==null || ! fragment.isAdded()) return; // Fragment already detached
		if (fragment.bleManager != null) fragment.bleManager.disconnect(); // Terminate any active connection

		// Views are null-checked because this can run after the view hierarchy is gone.
		if (fragment.step2Progress != null) fragment.step2Progress.setVisibility(View.GONE);
		if (fragment.step2Icon != null) {
			fragment.step2Icon.setImageDrawable(fragment.getResources().getDrawable(android.R.drawable.ic_delete));
			fragment.step2Icon.setVisibility(View.VISIBLE);
		}
		if (fragment.errorLayout != null) fragment.errorLayout.setVisibility(View.VISIBLE);
	}
}
