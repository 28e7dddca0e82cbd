/*
 * Returns the four step rows of a DeviceConnectCheckFragment to their starting look: a spinner on
 * step 1, plain text on steps 2 to 4, every icon hidden and the error panel hidden. It uses the
 * fragment's package-private views directly, so they must already be bound by onCreateView and it
 * must run on the UI thread.
 */
package unnamed;

import android.view.View;

final class CheckResetStepsRunnable implements Runnable {
	final DeviceConnectCheckFragment fragment;

	CheckResetStepsRunnable(DeviceConnectCheckFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.step1Progress.setVisibility(View.VISIBLE);
		fragment.step1Text.setVisibility(View.GONE);
		fragment.step1Icon.setVisibility(View.GONE);
		// Restore the check drawable, since failure paths swap it for ic_delete and a later
		// success only makes the icon visible again.
		fragment.step1Icon.setImageDrawable(fragment.getResources().getDrawable(android.R.drawable.checkbox_on_background));

		fragment.step2Progress.setVisibility(View.GONE);
		fragment.step2Text.setVisibility(View.VISIBLE);
		fragment.step2Icon.setVisibility(View.GONE);
		fragment.step2Icon.setImageDrawable(fragment.getResources().getDrawable(android.R.drawable.checkbox_on_background));

		fragment.step3Progress.setVisibility(View.GONE);
		fragment.step3Text.setVisibility(View.VISIBLE);
		fragment.step3Icon.setVisibility(View.GONE);
		fragment.step3Icon.setImageDrawable(fragment.getResources().getDrawable(android.R.drawable.checkbox_on_background));

		fragment.step4Progress.setVisibility(View.GONE);
		fragment.step4Text.setVisibility(View.VISIBLE);
		fragment.step4Icon.setVisibility(View.GONE);
		fragment.step4Icon.setImageDrawable(fragment.getResources().getDrawable(android.R.drawable.checkbox_on_background));

		fragment.errorLayout.setVisibility(View.GONE);
	}
}
