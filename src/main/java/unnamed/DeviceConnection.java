/*
 * Manages one classic Bluetooth serial socket. The socket field is the shared state: non-null
 * while a link is opening or open, and guarded by the object's lock. The reader thread compares
 * its own socket with that field to decide whether it, or disconnect, owns the shutdown, so each
 * link reports exactly one of onDisconnected or onConnectionClosed.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A serial (RFCOMM) link to a classic Bluetooth machine. open connects on a thread of its own,
 * which then hands every received chunk to gattListener.onDataReceived. A failed or lost link is
 * reported as onDisconnected, a link closed from this side as onConnectionClosed.
 */
public class DeviceConnection {
    /**
     * The well-known Serial Port Profile service UUID.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    protected String label;
    public GattListener gattListener;
    private final String address;
    private BluetoothSocket socket;

    public DeviceConnection(String btMacAddress) {
        this.address = btMacAddress;
    }

    /**
     * Does nothing while a link is open or being opened.
     */
    public synchronized void open() {
        // Also blocks a second open while the reader thread is still connecting.
        if (socket != null) {
            return;
        }
        try {
            // A missing adapter or a bad address throws a RuntimeException, which the catch also
            // covers, so the failure is reported as a disconnect.
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
        } catch (IOException | RuntimeException e) {
            socket = null;
            notifyDisconnected();
            return;
        }
        // The thread gets its own copy, so it can later tell whether the field was cleared or
        // replaced.
        final BluetoothSocket link = socket;
        new Thread(new Runnable() {
            public void run() {
                read(link);
            }
        }, "DeviceConnection " + address).start();
    }

    private void read(BluetoothSocket link) {
        try {
            // Blocks until the link is made, which is why this runs on its own thread and not in
            // open.
            link.connect();
            InputStream in = link.getInputStream();
            if (gattListener != null) {
                gattListener.onConnected();
            }
            byte[] buffer = new byte[256];
            int count;
            // The loop ends at end of stream (-1) or on an IOException. The chunk is copied
            // because buffer is reused on the next read, and empty reads are skipped.
            while ((count = in.read(buffer)) >= 0) {
                if (gattListener != null && count > 0) {
                    gattListener.onDataReceived(Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException e) {
            new StringBuilder("link ").append(address).append(" ").append(e.getMessage());
        }
        // A link that closeLink has already dropped was reported there.
        synchronized (this) {
            // disconnect clears the field first, so a link closed from this side leaves here
            // without a second report.
            if (socket != link) {
                return;
            }
            socket = null;
        }
        close(link);
        notifyDisconnected();
    }

    public void write(byte[] data) {
        BluetoothSocket link;
        synchronized (this) {
            // Takes a snapshot under the lock and writes outside it, so a slow write does not hold
            // up open or disconnect.
            link = socket;
        }
        if (link == null) {
            return;
        }
        try {
            link.getOutputStream().write(data);
            link.getOutputStream().flush();
        } catch (IOException e) {
            new StringBuilder("write ").append(address).append(" ").append(e.getMessage());
        }
    }

    public synchronized void disconnect() {
        BluetoothSocket link = socket;
        // Cleared before closing, so the reader thread, woken by the close, sees the change and
        // stays silent.
        socket = null;
        if (link != null) {
            close(link);
        }
        if (gattListener != null) {
            // Reported even when no link was open.
            gattListener.onConnectionClosed();
        }
    }

    public void closeLink() {
        disconnect();
    }

    /**
     * Closes the link without telling the listener.
     */
    public void release() {
        // Cleared first, so disconnect's onConnectionClosed reaches no one.
        gattListener = null;
        disconnect();
    }

    private void notifyDisconnected() {
        if (gattListener != null) {
            gattListener.onDisconnected();
        }
    }

    private static void close(BluetoothSocket link) {
        try {
            link.close();
        } catch (IOException e) {
            new StringBuilder("close ").append(e.getMessage());
        }
    }
}
