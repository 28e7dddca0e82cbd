package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the classic Bluetooth link to a BH machine, whose serial protocol is not in the
 * project. Simulated machines are put in machines under their Bluetooth address; a link to one of
 * them comes up, tells what kind of machine it is, takes speed and slope (its level or incline)
 * and reports its speed, its rider's cadence and power. Any other address does not answer.
 * The machine reports its states as they change: idle once the link is up, running when its
 * program begins and while its rider moves, paused when its rider stops (cadence 0), and the
 * link lost when it is closed. Once asked for data it reports every second.
 */
public class EquipmentConnection {

    public enum State {
        OFFLINE,
        ONLINE
    }

    /** The simulated machines in reach: address to kind (bike, treadmill or elliptical). */
    public static final Map<String, Trainer.EquipmentType> machines = new ConcurrentHashMap<>();

    /** What the machine is doing. */
    private enum Program {
        IDLE,
        RUNNING,
        PAUSED
    }

    /** Holds the equipment that is told when the link is up. */
    public static final class LinkHandler {
        public EquipmentConnectionListener listener;
    }

    /** Opens and closes the link. */
    public final class LinkService {
        public void connect(BluetoothDevice device) {
            machine = machines.get(device.getAddress());
            state = machine != null ? State.ONLINE : State.OFFLINE;
            final EquipmentConnectionListener target = handler.listener;
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.scheduleStart();
                    }
                    if (isConnected()) {
                        report(Program.IDLE);
                        mainThread.postDelayed(clock, 1000);
                    }
                }
            });
        }

        public void stop() {
            state = State.OFFLINE;
            reporting = false;
            mainThread.removeCallbacks(clock);
            for (EquipmentConnectionListener listener : listeners) {
                listener.onHalt();
            }
        }
    }

    public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public final LinkService btService = new LinkService();
    public final LinkHandler handler = new LinkHandler();
    public final List<EquipmentConnectionListener> listeners = new CopyOnWriteArrayList<>();
    public volatile State state = State.OFFLINE;
    public int unitSystem = 0;
    public int currentSlope = 0;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile Trainer.EquipmentType machine;
    private volatile Program program;
    /** Set once the app asks for data: from then on the machine reports every second. */
    private volatile boolean reporting;

    /** The machine's second: it notices its rider stop or move on, and reports its data. */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                return;
            }
            if (program == Program.RUNNING && cadence == 0) {
                report(Program.PAUSED);
            } else if (program == Program.PAUSED && cadence > 0) {
                report(Program.RUNNING);
            }
            if (reporting) {
                sendData();
            }
            mainThread.postDelayed(this, 1000);
        }
    };
    /** The rider's stroke or pedal rate and power on the simulated machine. */
    public static volatile int cadence, power;
    /** A treadmill's belt speed, which its runner sets on the console and the app's speed commands change. */
    public static volatile double speed;

    public void removeListener(EquipmentConnectionListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return state == State.ONLINE;
    }

    public boolean isBike() {
        return machine == Trainer.EquipmentType.TYPE_BIKE;
    }

    public boolean isTreadmill() {
        return machine == Trainer.EquipmentType.TYPE_TREADMILL;
    }

    public boolean isElliptical() {
        return machine == Trainer.EquipmentType.TYPE_ELLIPTICAL;
    }

    public void setSpeed(double speed) {
        EquipmentConnection.speed = speed;
    }

    public void setSlope(byte slope) {
        currentSlope = slope;
    }

    /**
     * The machine answers with what it runs at and the rider's rate and power: a treadmill runs at
     * its belt speed, a bike or an elliptical at what its rider's cadence turns its
     * flywheel to, 2.5 m a revolution (64 rpm gives 9.6 km/h).
     */
    public void requestData() {
        if (isConnected()) {
            reporting = true;
            sendData();
        }
    }

    /** Called by the quick start: the machine begins the program it was given and runs it. */
    void beginProgram() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    for (EquipmentConnectionListener listener : listeners) {
                        listener.onBegin();
                    }
                    report(Program.RUNNING);
                }
            }
        });
    }

    private void report(Program now) {
        program = now;
        for (EquipmentConnectionListener listener : listeners) {
            if (now == Program.IDLE) {
                listener.onStopped();
            } else if (now == Program.RUNNING) {
                listener.onStarted();
            } else {
                listener.onPaused();
            }
        }
    }

    private void sendData() {
        if (isConnected()) {
            double reported = isBike() || isElliptical() ? cadence * 2.5 * 60 / 1000 : speed;
            for (EquipmentConnectionListener listener : listeners) {
                listener.onDataReceived(new EquipmentData((short) power, 0, reported, 0, cadence));
            }
        }
    }
}
