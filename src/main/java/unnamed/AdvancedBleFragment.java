/*
 * Shows the same four-row Bluetooth LE connection checklist as the alternate variant, but on
 * success it sets next step 42 instead of 51. connect() runs once the activity exists: it checks
 * the controller and platform, starts BleController.connect with the "connectionParameters"
 * argument, and posts a 5-second timeout on a fresh Handler. A per-attempt counter makes any older
 * timeout ignore itself. onConnected and onServicesDiscovered advance rows 2 to 4 and then finish
 * the step, while a disconnect or an expired timeout marks row 2 failed and offers a retry that
 * resets the rows and reconnects.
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

public class AdvancedBleFragment extends BaseFragment implements BleListener {
	
	/**
	 * Each step row has a spinner, a placeholder text and an icon, which connect() and the
	 * callbacks switch between as the row waits, runs and ends.
	 */
	ProgressBar progressStep1;
	TextView textStep1;
	ImageView iconStep1;
	private TextView textStep1Text;
	
	ProgressBar progressStep2;
	TextView textStep2;
	ImageView iconStep2;
	private TextView textStep2Text;

	ProgressBar progressStep3;
	TextView textStep3;
	ImageView iconStep3;
	private TextView textStep3Text;
	
	ProgressBar progressStep4;
	TextView textStep4;
	ImageView iconStep4;
	private TextView textStep4Text;
	
	LinearLayout errorLayout;
	private Button retryButton;

	private String connectionParams;
	BleController bleConnector;
	/**
	 * Cleared by each connect() and set by onConnected; read by the timeout runnable.
	 */
	boolean deviceConnected;
	/**
	 * Incremented on every connect() so that each timeout can tell whether it still belongs to the
	 * latest attempt.
	 */
	private int connectAttempt;
		
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate(R.layout.fragment_advanced_ble, container, false);
		progressStep1 = (ProgressBar) view.findViewById(R.id.pbStep1);
		textStep1 = (TextView) view.findViewById(R.id.tvStep1);
		iconStep1 = (ImageView) view.findViewById(R.id.ivStep1);
		textStep1Text = (TextView) view.findViewById(R.id.tvStep1Text);
		
		progressStep2 = (ProgressBar) view.findViewById(R.id.pbStep2);
		textStep2 = (TextView) view.findViewById(R.id.tvStep2);
		iconStep2 = (ImageView) view.findViewById(R.id.ivStep2);
		textStep2Text = (TextView) view.findViewById(R.id.tvStep2Text);
		
		progressStep3 = (ProgressBar) view.findViewById(R.id.pbStep3);
		textStep3 = (TextView) view.findViewById(R.id.tvStep3);
		iconStep3 = (ImageView) view.findViewById(R.id.ivStep3);
		textStep3Text = (TextView) view.findViewById(R.id.tvStep3Text);
		
		progressStep4 = (ProgressBar) view.findViewById(R.id.pbStep4);
		textStep4 = (TextView) view.findViewById(R.id.tvStep4);
		iconStep4 = (ImageView) view.findViewById(R.id.ivStep4);
		textStep4Text = (TextView) view.findViewById(R.id.tvStep4Text);

		errorLayout = (LinearLayout) view.findViewById(R.id.llError);
		retryButton = (Button) view.findViewById(R.id.btRetry);

		// Retry restores row 1 spinning, rows 2 to 4 showing text, and all icons hidden and reset
		// to the check drawable, because failures swap in ic_delete.
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Called from a click on the UI thread, runOnUiThread runs this immediately, so
				// the reset completes before connect() runs.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressStep1.setVisibility(View.VISIBLE);
						textStep1.setVisibility(View.GONE);
						iconStep1.setVisibility(View.GONE);
						iconStep1.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
						
						progressStep2.setVisibility(View.GONE);
						textStep2.setVisibility(View.VISIBLE);
						iconStep2.setVisibility(View.GONE);
						iconStep2.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));

						progressStep3.setVisibility(View.GONE);
						textStep3.setVisibility(View.VISIBLE);
						iconStep3.setVisibility(View.GONE);
						iconStep3.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
						
						progressStep4.setVisibility(View.GONE);
						textStep4.setVisibility(View.VISIBLE);
						iconStep4.setVisibility(View.GONE);
						iconStep4.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));

						errorLayout.setVisibility(View.GONE);
					}
				});
				connect();
			}});
		
		state = SelectionState.ADVANCED_BLE;
		// getArguments() must be non-null. A missing key passes null to BleController.connect.
		connectionParams = getArguments().getString( "connectionParameters", null );
		bleConnector = new BleController( getActivity(), this );
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first attempt starts once onCreateView has bound all the widgets and created the
		// controller.
		connect();
	}
	
	public void connect() {

		// Without a controller, or when isLollipop() is false, row 1 is marked failed and the
		// error panel shows; nothing else runs.
		if( bleConnector == null || !BleController.isLollipop() ) {
			textStep1.setVisibility(View.GONE);
			iconStep1.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
			iconStep1.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.VISIBLE);
			return;
		} else {
			progressStep1.setVisibility(View.GONE);
			iconStep1.setVisibility(View.VISIBLE);
			textStep2.setVisibility(View.GONE);
			progressStep2.setVisibility(View.VISIBLE);
		}
		
		deviceConnected = false;
		// The attempt number is captured for the timeout below. For example, if retry is pressed 2
		// s after the first connect, connectAttempt becomes 2, so the first timeout (attempt 1)
		// does nothing when it fires 3 s later.
		final int attempt = ++connectAttempt;
		boolean ok = false;
		if ( bleConnector != null ) {
			bleConnector.connect( connectionParams );
			ok = true;
			// Mark the connection step as failed if no device connected within 5 seconds
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					// The timeout fails row 2 only if no device connected, this is still the
					// newest attempt and the fragment is attached, because getResources() needs an
					// attached fragment.
					if ( !deviceConnected && attempt == connectAttempt && getActivity() != null && isAdded() ) {
						if ( bleConnector != null ) {
							bleConnector.disconnect();
						}
						if ( progressStep2 != null ) {
							progressStep2.setVisibility( View.GONE );
						}
						if ( iconStep2 != null ) {
							iconStep2.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
							iconStep2.setVisibility(View.VISIBLE);
						}
						if ( errorLayout != null ) {
							errorLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}, 5000 );
		}
		
		if ( !ok ) {
			progressStep2.setVisibility(View.GONE);
			iconStep2.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
			iconStep2.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDetach() {
		// Disconnect and release happen before detaching so that later callbacks do not reach a
		// detached fragment.
		if ( bleConnector != null ) {
			bleConnector.disconnect();
			bleConnector.release();
		}
		super.onDetach();
	}
	
	@Override
	public void onClickNext(int nextWheelSize) {
		// The wheel size is ignored and the step always ends successfully.
		stepController.finishStep(true);
	}

	@Override public void onDeviceFound(BluetoothDevice device) {
		// No code required here.
	}

	@Override
	public void onConnected(BluetoothDevice device) {
		// The flag is set before posting the UI change, so a timeout running later sees the
		// connection.
		deviceConnected = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressStep2.setVisibility(View.GONE);
				iconStep2.setVisibility(View.VISIBLE);
				textStep3.setVisibility(View.GONE);
				progressStep3.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onDisconnected() {
		// Any disconnect, at any stage, marks row 2 failed and shows the retry panel.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressStep2.setVisibility(View.GONE);
				iconStep2.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_delete));
				iconStep2.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onServicesDiscovered(List<BluetoothGattService> services) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressStep3.setVisibility(View.GONE);
				iconStep3.setVisibility(View.VISIBLE);
				textStep4.setVisibility(View.GONE);
				progressStep4.setVisibility(View.VISIBLE);
			}
		});
		// The step is completed straight from discovery; onClickNext ignores the 42 it is given.
		stepController.setNextStep(42);
		onClickNext(42);
	}

	@Override
	public void onCharacteristicRead(UUID charUuid, byte[] packet) { /* No code required here. */ }

	@Override
	public void onCharacteristicWritten(UUID charUuid, boolean success) { /* No code required here. */ }

	@Override
	public void onCharacteristicChanged(UUID characteristicUuid, byte[] newValue) { /* No code required here. */ }

	@Override
	public void onDescriptorRead(UUID characteristicUuid, UUID descriptorUuid, byte[] newValue) { /* No code required here. */ }
}
