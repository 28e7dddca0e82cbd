/*
 * Runs an RFCOMM link to a trainer console on two threads. The reader thread, started by connect,
 * opens the socket and reports to the trainer. A Timer thread writes at most one frame per
 * interval. The volatile socket, polling and closing fields are shared between those threads and
 * the callers. address, serviceUuid and trainer must be set before connect.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bluetooth serial (RFCOMM) link to a console. connect opens the socket on its own thread and hands
 * each frame read to the trainer. Written frames are queued and go out one every
 * FRAME_INTERVAL_MS; once polling is on, an empty queue sends pollFrame() instead.
 */
public class BluetoothSerialConnection {

	static final long FRAME_INTERVAL_MS = 200;

	public String address;
	public String serviceUuid;
	public boolean autoReconnect;
	public boolean paused;
	public TrainerBase trainer;

	private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();
	private volatile BluetoothSocket socket;
	private volatile boolean polling;
	private volatile boolean closing;
	private Timer timer;

	public BluetoothSerialConnection(final String address) {
		this.address = address;
	}

	/**
	 * Opens the link; the trainer hears onConnected, then onDataReceived for each frame, and
	 * onDisconnected if the link fails or drops.
	 */
	public void connect() {
		// Cleared here so that a link reopened after disconnect reports its own drop again.
		closing = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		}, "SerialConnection " + address).start();
	}

	private void readLoop() {
		try {
			// A malformed address or UUID string throws IllegalArgumentException, which the catch
			// below handles like a dropped link.
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(UUID.fromString(serviceUuid));
			socket.connect();
			startTimer();
			trainer.onConnected();
			final InputStream in = socket.getInputStream();
			final byte[] buffer = new byte[256];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				// Answers that arrived together go to the trainer one at a time: each begins with
				// the trainer's header byte followed by a response code (0xB0 to 0xBF).
				for (int start = 0, end = 1; end <= count; end++) {
					// end == count is tested first, so buffer[end] is never read past the data.
					// Example with header byte H: the bytes H B1 x H B2 (count 5) split at end 3,
					// giving H B1 x and then H B2.
					if (end == count || buffer[end] == trainer.headerByte && end + 1 < count && (buffer[end + 1] & 0xF0) == 0xB0) {
						trainer.onDataReceived(Arrays.copyOfRange(buffer, start, end));
						start = end;
					}
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			// the link failed or dropped
		}
		// closing is true once disconnect has run, so a close started by the owner ends this
		// thread silently; otherwise the link is torn down and the drop is reported.
		if (!closing) {
			disconnect();
			trainer.onDisconnected();
		}
	}

	private synchronized void startTimer() {
		// Any earlier writer is cancelled so that a reconnect never leaves two timers sending.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer("SerialConnection writer");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// While paused nothing is sent, and queued frames stay in the queue.
				if (!paused) {
					byte[] frame = queue.poll();
					if (frame == null && polling) {
						frame = pollFrame();
					}
					if (frame != null) {
						writeNow(frame);
					}
				}
			}
		}, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS);
	}

	/**
	 * The frame sent while polling and nothing is queued; none here.
	 */
	protected byte[] pollFrame() {
		return null;
	}

	public void write(final byte[] frame) {
		queue.add(frame);
	}

	public void writeNow(final byte[] frame) {
		// The socket is read once into a local, so a concurrent disconnect that nulls the field
		// cannot take it away mid-write.
		final BluetoothSocket current = socket;
		if (current != null) {
			try {
				current.getOutputStream().write(frame);
				current.getOutputStream().flush();
			} catch (IOException e) {
				// the reading thread sees the broken link
			}
		}
	}

	/**
	 * Drops the queued frames and starts polling.
	 */
	public void flush() {
		// Since pollFrame returns null here, polling sends nothing unless a subclass overrides
		// pollFrame.
		queue.clear();
		polling = true;
	}

	public void resume() {
		paused = false;
	}

	/**
	 * Called as the trainer's ride starts (TrainerBase.stopDevice, from TrainingSession2.tryStart):
	 * the link stays open and the console goes on being polled, so its data keeps coming.
	 */
	public void stop() {
	}

	/**
	 * Closes the link without telling the trainer.
	 */
	public void disconnect() {
		// Set first, so the reader thread, which is woken when the socket closes below, sees it
		// and does not report onDisconnected.
		closing = true;
		polling = false;
		queue.clear();
		synchronized (this) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		final BluetoothSocket current = socket;
		socket = null;
		if (current != null) {
			try {
				current.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
