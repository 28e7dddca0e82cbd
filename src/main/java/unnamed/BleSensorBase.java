/*
 * Links one Bluetooth LE footpod connection to the Trainer lifecycle. The constructor builds a
 * FootpodConnection and registers itself as its listener, and onStart connects. The connection's
 * callbacks then unpause, pause or halt the trainer. Each raw notification is parsed into the
 * shared data field, which subclasses read after calling super.onDataReceived.
 */
package unnamed;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class BleSensorBase extends Trainer implements GattListener {
	private static final String      TAG          = BleSensorBase.class.getSimpleName();
	protected String                 deviceAddress  = "";
	protected FootpodConnection      connection;
	protected CscMeasurement         data;
	private Timer                    timeoutTimer = null;

	public BleSensorBase(final Context context, final String deviceAddress) {
		this.deviceAddress = deviceAddress;

		connection = new FootpodConnection(this.deviceAddress, context);
		connection.listener = this;
	}

	public final boolean isConnected2() {
		return connection.isFeatureAvailable();
	}

	@Override
	public final void onStart() {
		connection.connect();
	}

	@Override
	public final void resume() {
		super.resume();
		// Cancel any pending reconnect first, or the timer could call onStart again after this
		// disconnect.
		if(timeoutTimer != null) timeoutTimer.cancel();
		connection.disconnect();
	}


	@Override
	public void startDevice() { }

	@Override
	public void stopDevice() { }

	@Override
	public final void readSensors() { }




	@Override
	public void onDataReceived(final byte[] data) {
		String binary = "";

		for (int i = 0; i < data.length; i++) {
			binary += "[" + data[i] + "](" + Integer.toBinaryString(data[i]) + ") ";
		}

		// Replaced on each notification, so subclasses see the newest reading once this returns.
		this.data = new CscMeasurement(data);
	}

	@Override
	public void onConnected() {
		super.unpause();
	}

	@Override
	public final void onDisconnected() {
		super.pause();
		// Reconnect only while firstRun is set; the Timer runs onStart on its own thread after
		// 5000 ms.
		if(firstRun) {
			// Try to reconnect after 5 seconds
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public final void run() {
					onStart();
				}
			}, 5 * 1000L);
		}
	}

	@Override
	public final void onConnectionClosed() {
		super.halt();
	}

	public final void sendData(byte[] data) {
		connection.sendCommand(data);
	}
}
