/*
 * Runs the same four-row Bluetooth LE connection UI as DeviceConnectCheckFragment, but moves on as
 * soon as services are discovered, without checking which ones. onCreateView binds the rows, reads
 * connectionParameters and creates a BleController with this fragment as listener.
 * onActivityCreated calls updateStepViews to connect and arm a 5000 ms timeout. Listener callbacks
 * update rows through runOnUiThread, and the retry button resets them via ResetStepsRunnable
 * before connecting again. ResetStepsRunnable, RetryTimeoutRunnable and ConnectedStepsRunnable use
 * its package-private fields.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

public class DeviceConnectFragment extends BaseFragment implements BleListener {
	/**
	 * Package-private for RetryTimeoutRunnable, which disconnects it when the timeout fires.
	 */
	BleController bleManager;
	/**
	 * False from each connect attempt until onConnected; RetryTimeoutRunnable returns early once
	 * it is true.
	 */
	boolean      deviceReady;
	/**
	 * Built with no looper argument, so it uses the looper of the thread creating the fragment;
	 * only the timeout is posted to it.
	 */
	private final Handler timeoutHandler = new Handler();

	ProgressBar step1Progress;
	TextView    step1Text;
	ImageView   step1Icon;
	private TextView step1Detail;

	ProgressBar step2Progress;
	TextView    step2Text;
	ImageView   step2Icon;
	private TextView step2Detail;

	ProgressBar step3Progress;
	TextView    step3Text;
	ImageView   step3Icon;
	private TextView step3Detail;

	ProgressBar step4Progress;
	TextView    step4Text;
	ImageView   step4Icon;
	private TextView step4Detail;

	LinearLayout errorLayout;
	private Button     retryButton;
	private String connectionParams;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_advanced_ble, container, false);

		step1Progress = (ProgressBar) view.findViewById(R.id.pbStep1);
		step1Text     = (TextView)   view.findViewById(R.id.tvStep1);
		step1Icon     = (ImageView)  view.findViewById(R.id.ivStep1);
		step1Detail   = (TextView)   view.findViewById(R.id.tvStep1Text);

		step2Progress = (ProgressBar) view.findViewById(R.id.pbStep2);
		step2Text     = (TextView)   view.findViewById(R.id.tvStep2);
		step2Icon     = (ImageView)  view.findViewById(R.id.ivStep2);
		step2Detail   = (TextView)   view.findViewById(R.id.tvStep2Text);

		step3Progress = (ProgressBar) view.findViewById(R.id.pbStep3);
		step3Text     = (TextView)   view.findViewById(R.id.tvStep3);
		step3Icon     = (ImageView)  view.findViewById(R.id.ivStep3);
		step3Detail   = (TextView)   view.findViewById(R.id.tvStep3Text);

		step4Progress = (ProgressBar) view.findViewById(R.id.pbStep4);
		step4Text     = (TextView)   view.findViewById(R.id.tvStep4);
		step4Icon     = (ImageView)  view.findViewById(R.id.ivStep4);
		step4Detail   = (TextView)   view.findViewById(R.id.tvStep4Text);

		errorLayout = (LinearLayout)  view.findViewById(R.id.llError);
		retryButton = (Button)  view.findViewById(R.id.btRetry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Reset to start
				activity.runOnUiThread(new ResetStepsRunnable(DeviceConnectFragment.this));
				// The click arrives on the UI thread, so runOnUiThread runs the reset immediately
				// and updateStepViews then starts from clean rows.
				updateStepViews();
			}
		});

		state      = SelectionState.DEVICE_CONNECT;
		// Throws if the fragment has no arguments; a missing connectionParameters key leaves
		// connectionParams null.
		connectionParams = getArguments().getString("connectionParameters", null);
		bleManager       = new BleController(getActivity(), this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateStepViews();
	}

	public final void updateStepViews() {
		// Without a controller, or when BleController.isLollipop() is false, only step 1 is marked
		// failed and no connection starts.
		if (bleManager == null || !BleController.isLollipop()) {
			// Bluetooth LE is not available
			step1Text.setVisibility(View.GONE);
			step1Icon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
			step1Icon.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.VISIBLE);
			return;
		}

		step1Progress.setVisibility(View.GONE);
		step1Icon.setVisibility(View.VISIBLE);

		step2Text.setVisibility(View.GONE);
		step2Progress.setVisibility(View.VISIBLE);

		boolean isConnecting = false;
		if (bleManager != null) {
			deviceReady = false;
			// Clear any earlier timeout first so it cannot fail this new attempt early.
			timeoutHandler.removeCallbacksAndMessages(null);
			bleManager.connect(connectionParams);

			// Show the error if no connection is made within 5 seconds
			timeoutHandler.postDelayed(new RetryTimeoutRunnable(this), 5000);
			isConnecting = true;
		}

		if (!isConnecting) {
			step2Progress.setVisibility(View.GONE);
			step2Icon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
			step2Icon.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDetach() {
		// Stop the link and release the controller when the fragment leaves its activity.
		if (bleManager != null) {
			bleManager.disconnect();
			bleManager.release();
		}
		super.onDetach();
	}

	@Override
	public void onClickNext(int stepId) {
		stepController.finishStep(true);
	}

	@Override
	public final void onDeviceFound(BluetoothDevice device) { }

	@Override
	public final void onConnected(BluetoothDevice device) {
		// Set before the UI post so RetryTimeoutRunnable skips its failure handling from here on.
		deviceReady = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// Update step views
				step2Progress.setVisibility(View.GONE);
				step2Icon.setVisibility(View.VISIBLE);

				step3Text.setVisibility(View.GONE);
				step3Progress.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public final void onDisconnected() {
		// A disconnect at any point marks step 2 failed and shows the error panel.
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// Update step views
				step2Progress.setVisibility(View.GONE);
				step2Icon.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
				step2Icon.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public final void onServicesDiscovered(List<BluetoothGattService> services) {
		// Any service list, even an empty one, counts as success: row 3 is marked done, step 40
		// becomes next and this step finishes.
		activity.runOnUiThread(new ConnectedStepsRunnable(this));
		stepController.setNextStep(40);
		onClickNext(40);
	}

	@Override
	public final void onCharacteristicRead(UUID characteristicUUID, byte[] value) { }

	@Override
	public final void onCharacteristicWritten(UUID characteristicUUID, boolean success) { }

	@Override
	public final void onCharacteristicChanged(UUID characteristicUUID, byte[] value) { }

	@Override
	public final void onDescriptorRead(UUID characteristicUUID, UUID descriptorUUID, byte[] value) { }
}
