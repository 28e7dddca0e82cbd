/*
 * Connects to a bike over a TCP socket and turns its text stream into workout samples. onStart
 * opens the socket on a background thread and reads newline-terminated lines, and each line goes
 * to a Handler as a message. The handler parses space-separated key=value pairs for speed, power,
 * heart rate and cadence, integrates speed into distance and emits one sample per line. Slope
 * changes go back over the same socket as "g=" commands once a writer exists. resume closes the
 * socket, which ends the reader thread, and then halts.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketBikeDevice extends Trainer {

    private Socket socket;
    private String host;
    private int port;
    private BufferedReader reader;
    private OutputStreamWriter writer;
    private static final String TAG = SocketBikeDevice.class.getSimpleName();
    /**
     * A value of -1 means no reading has arrived yet; emitSample receives it unchanged until the
     * first matching field is parsed.
     */
    private float speedKph = -1;
    private short watts = -1;
    private int heartRate = -1;
    private int cadence = -1;
    /**
     * Metres integrated from kph samples in the handler; only stopDevice sets it back to zero.
     */
    private double distanceMeters = 0;
    /**
     * System.nanoTime of the previous kph sample, or -1 before the first one, so the first speed
     * reading adds no distance.
     */
    private long lastSampleTime = -1;
    /**
     * Created in the field initializer, so the handler uses the Looper of the thread that
     * constructs the device; what=1 signals a connection and what=0 carries one received line.
     */
    private Handler handler = new MessageHandler(this);

    public SocketBikeDevice(String hostName, int portNumber) {
        super();
        host = hostName;
        port = portNumber;

        equipmentType = EquipmentType.TYPE_BIKE;
        featureEnabled.put(Feature.FEATURE_SLOPE, true);
        featureDefaults.put(Feature.FEATURE_DISTANCE, true);
        featureDefaults.put(Feature.FEATURE_SPEED, true);
        featureDefaults.put(Feature.FEATURE_POWER, true);
        featureDefaults.put(Feature.FEATURE_CADENCE, true);
        featureDefaults.put(Feature.FEATURE_HEART_RATE, true);
    }

    @Override
    public final void setFeatureValue(Feature f, float value) {
        super.setFeatureValue(f, value);

        if (f == Feature.FEATURE_SLOPE) {
            // The writer field stays null until the reader thread has connected, so slope changes
            // made before then are not sent.
            final OutputStreamWriter out = writer;
            if (previousSlope != slope && out != null) {
                final String command = "g=" + slope;

                // The write runs on its own short-lived thread, so setFeatureValue never blocks on
                // the socket.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Locking on the writer serialises overlapping slope writes so two
                            // commands cannot interleave on the stream.
                            synchronized (out) {
                                out.write(command);
                                out.flush();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public final void onStart() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    socket = new Socket(InetAddress.getByName(host), port);

                    reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream()));
                    writer = new OutputStreamWriter(socket.getOutputStream());

                    // Posted only after both streams exist; the handler reacts by calling unpause.
                    Message.obtain(handler, 1).sendToTarget();

                    String msgString;
                    // readLine blocks this thread and returns null at end of stream, which ends
                    // the loop and the thread; every line, including version lines, is posted as a
                    // what=0 message.
                    while ((msgString = reader.readLine()) != null) {
                        Message.obtain(handler, 0, msgString).sendToTarget();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    public final void resume() {
        super.resume();

        // Closing the socket while the reader thread is blocked in readLine makes that call throw,
        // so the thread exits through the IOException catch.
        try {
            if (socket != null) {
                socket.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.halt();
    }

    @Override
    public final void stopDevice() {
        // Only the distance is reset; speed, power, heart rate and cadence keep their last values.
        distanceMeters = 0;
    }

    @Override
    public final void readSensors() {

    }

    @Override
    public final void startDevice() {

    }

    /**
     * Static with a WeakReference so that queued messages do not keep the device object reachable.
     */
    static final class MessageHandler extends Handler {
        private WeakReference<SocketBikeDevice> owner;

        public MessageHandler(SocketBikeDevice socketBikeDevice) {
            owner = new WeakReference<SocketBikeDevice>(socketBikeDevice);
        }

        @Override
        public void handleMessage(Message msg) {
            SocketBikeDevice parent = owner.get();

            String msgString;

            switch (msg.what) {
                case 1:
                    parent.unpause();
                    break;
                case 0:

                    msgString = (String) msg.obj;

                    // A line containing "version=" is dropped whole and emits no sample.
                    if (msgString.contains("version=")) {
                        break;
                    }

                    // The Java literal "\\r" is a backslash followed by r, so this replaces that
                    // two-character text, not a carriage return, with a space.
                    msgString = msgString.replace("\\r", " ");
                    String[] fields = msgString.split(" ");

                    for (int i = 0; i < fields.length; i++) {
                        if  (!fields[i].contains("=")) {
                            continue;
                        }

                        String[] pieces = fields[i].split("=");
                        // Skips malformed pairs: "a=b=c" gives three pieces, and "kph=" gives one
                        // because split drops trailing empty strings.
                        if (pieces.length != 2) {
                            continue;
                        }

                        if (pieces[0].equals("kph")) {
                            parent.speedKph = Float.parseFloat(pieces[1]);

                            //  accumulate distance from the speed and the time since the last sample
                            if (parent.lastSampleTime != -1) {
                                // Example: 0.5 s after the last sample at 36 kph, speed is 10 m/s,
                                // so 0.5 × 10 = 5 m is added.
                                double secondsSinceLast = (System.nanoTime() - parent.lastSampleTime) / 1000000000.0;
                                // A gap of 2 s or more adds nothing, so a stalled stream is not
                                // counted as distance; the timestamp below is still refreshed.
                                if (secondsSinceLast < 2) {
                                    parent.distanceMeters += (secondsSinceLast * (((parent.speedKph * 1000f) / 3600f)));
                                }
                            }

                            parent.lastSampleTime = System.nanoTime();
                        } else if (pieces[0].equals("watts")) {
                            parent.watts = Short.parseShort(pieces[1]);
                        } else if (pieces[0].equals("hr")) {
                            parent.heartRate = Integer.parseInt(pieces[1]);
                        } else if (pieces[0].equals("cad")) {
                            int cadence = Integer.parseInt(pieces[1]);

                            if (cadence != 65535) { //  ignore absurd values
                                // When 65535 arrives, the previous cadence is kept.
                                parent.cadence = cadence;
                            }
                        }
                    }

                    // Sent for every non-version line, even one with no recognised field; distance
                    // is truncated to whole metres.
                    parent.emitSample((short) -1, (int) parent.distanceMeters, parent.slope, parent.heartRate,
                            parent.cadence, parent.speedKph, parent.watts);
            }
        }
    }
}
