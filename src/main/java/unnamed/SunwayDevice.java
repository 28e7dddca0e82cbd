/*
 * Drives a BLE fitness machine through the SDK's device-manager and controller singletons. The
 * constructor starts the BLE service and registers two listeners. Connection events set connected
 * and ready, and a disconnect restarts connection attempts while auto-reconnect is on. Running
 * events track start, pause and stop, and start a one-second poll when a countdown reaches zero
 * after start. onStart retries the connection every 3 seconds until connected, resume turns
 * auto-reconnect off and disconnects, and onUpdate cancels all tasks and unregisters both
 * listeners. Slope changes are clamped to the machine's incline range, and pollData converts
 * controller readings into samples.
 */
package unnamed;

import android.content.Context;

import com.elrotor.sdk.ISWDeviceEvent;
import com.elrotor.sdk.ISWDeviceRunningEvent;
import com.elrotor.sdk.SWBLEDeviceManager;
import com.elrotor.sdk.SWBLEService;
import com.elrotor.sdk.SWDevice;
import com.elrotor.sdk.SWDeviceConnectionError;
import com.elrotor.sdk.SWDeviceController;
import com.elrotor.sdk.SWDeviceError;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SunwayDevice extends Trainer {
    private SWBLEDeviceManager bleManager = SWBLEDeviceManager.getInstance();
    private SWDeviceController mSWDeviceController = SWDeviceController.getInstance();
    /**
     * Default incline range until onSWDeviceStart replaces both limits with the controller's
     * values; setFeatureValue clamps against them.
     */
    private float minIncline = 0;
    private float maxIncline = 15;
    /**
     * Set on machine start and on resume from pause, and cleared on pause, stop and lost safe
     * lock; the countdown handler starts polling only while it is true.
     */
    private boolean deviceStarted;
    /**
     * Set by onStart and cleared by resume; a disconnect calls onStart again only while it is
     * true.
     */
    private boolean mAutoReconnect;
    private ScheduledExecutorService reconnectExecutor = Executors.newScheduledThreadPool(1);
    private ScheduledExecutorService runExecutor = Executors.newScheduledThreadPool(1);
    private ScheduledExecutorService watchdogExecutor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture reconnectTask;
    private ScheduledFuture heartbeatTask;
    private ScheduledFuture watchdogTask;
    private ScheduledFuture updateTask;
    /**
     * Distance captured by stopDevice just before the running total is reset.
     */
    private int distanceSnapshot;
    /**
     * Running metres added by pollData once per poll; reset by stopDevice.
     */
    private float distance;
    private int currentHeartRate;
    private String mDeviceAddress;
    private SWDevice mSWDevice;
    protected boolean connected;
    protected boolean running;
    protected boolean reconnecting;
    private int currentIncline;
    private int currentSpeed;

    public SunwayDevice( Context context, String deviceAddress) {
        super();

        mDeviceAddress = deviceAddress;

        if (bleManager != null) {
            bleManager.startService(context);
            bleManager.addDeviceCallback(deviceEventListener);
        }

        if (mSWDeviceController != null) {
            mSWDeviceController.addDeviceCallback(runningEventListener);
        }
    }

    private ISWDeviceEvent deviceEventListener = new ISWDeviceEvent() {
        @Override
        public void onSWBLEServiceStart() {

        }

        @Override
        public void onSWBLEServiceStop() {

        }

        @Override
        public void onSWDevicesListUpdate() {

        }

        @Override
        public void onSWDevicesConnected(SWDevice connectedDevice) {
            if (connectedDevice != null) {
                mSWDevice = connectedDevice;
                connected = true;
                reconnecting = false;
                // ready stays false after connecting until a countdown reaches zero.
                ready = false;
                unpause();
            }
        }

        @Override
        public void onSWDevicesDisconnected(SWDevice disconnectedDevice) {
            // Unless resume has turned auto-reconnect off, a disconnect with no attempt pending
            // restarts the 3-second retry loop through onStart.
            halt();
            connected = false;
            ready = false;
            if (mAutoReconnect && !reconnecting) {
                onStart();
            }
        }

        @Override
        public void onSWDeviceErrorOccurred(SWDeviceConnectionError error) {

        }
    };
    private ISWDeviceRunningEvent runningEventListener = new ISWDeviceRunningEvent() {
        @Override
        public void onSWDeviceDisplayerUpdate() {

        }

        @Override
        public void onSWDeviceReady() {

        }

        @Override
        public void onLostConnectionWithSWDevice() {

        }

        @Override
        public void onSWDeviceStart() {
            deviceStarted = true;
            currentSpeed = 0;

            notifyAutoStart();
            notifyStatus();

            if (mSWDeviceController != null) {
                // The machine's own limits are read at start so that later slope commands are
                // clamped to them.
                minIncline = mSWDeviceController.getMinIncline();
                maxIncline = mSWDeviceController.getMaxIncline();
            }
        }

        @Override
        public void onSWDeviceStartManually() {

        }

        @Override
        public void onSWDeviceCountingDown(long time) {
            // Polling starts only on the zero tick of a countdown after a start, and only when it
            // is not already running; any earlier poll task is cancelled first, so at most one
            // runs.
            if (!running && deviceStarted && time == 0) {
                ready = true;
                running = true;
                if (updateTask != null) {
                    updateTask.cancel(true);
                    updateTask = null;
                }

                // The first poll runs at once and then every second; pollData's distance step
                // depends on this one-second period.
                updateTask = runExecutor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        pollData();
                    }
                }, 0, 1, TimeUnit.SECONDS);
            }
        }

        @Override
        public void onSWDeviceFinishRunning(long stepN, long afterBurnedCalorie, long totalCalorie) {

        }

        @Override
        public void onSWDevicePasue() {
            notifyNewWorkout();
            deviceStarted = false;
            ready = false;
            // Clearing running lets the next countdown to zero, after a resume sets deviceStarted
            // again, schedule a fresh poll.
            running = false;
        }

        @Override
        public void onSWDeviceResumeFromPause() {
            notifyAutoResume();
            deviceStarted = true;
        }

        @Override
        public void onSWDeviceStopping() {

        }

        @Override
        public void onSWDeviceStopped() {
            notifyNewWorkout();
            deviceStarted = false;
            ready = false;
            running = false;

            // Unlike pause and lost safe lock, a stop also cancels the poll task.
            if (updateTask != null) {
                updateTask.cancel(true);
                updateTask = null;
            }
        }

        @Override
        public void onSWDeviceLostSafeLock() {
            notifyNewWorkout();
            deviceStarted = false;
            ready = false;
            running = false;
        }

        @Override
        public void onSWDeviceError(SWDeviceError SWDeviceError) {
            StringBuilder s = new StringBuilder("onSWDeviceError ").append(SWDeviceError.name());
        }

        @Override
        public void onCurrentModeNotSupport() {

        }

    };

    @Override
    public final void onStart() {
        super.onStart();

        mAutoReconnect = true;
        // Marks an attempt as pending so a disconnect in the meantime does not start a second
        // loop; the first run of the task clears it.
        reconnecting = true;

        if (reconnectTask != null) {
            reconnectTask.cancel(true);
            reconnectTask = null;
        }

        // retry the connection every 3 seconds until the device is connected
        reconnectTask = reconnectExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    // The task cancels itself through the field once a connection callback has set
                    // connected.
                    reconnectTask.cancel(true);
                } else {
                    reconnecting = false;
                    StringBuilder s = new StringBuilder("tryConnection ").append(firstRun).append(" ").append(connected);

                    if (!connected && bleManager != null) {

                        SWBLEService swbleService = bleManager.getSWbleService();
                        StringBuilder s1 = new StringBuilder("connect swbleService ").append(swbleService);
                        if (swbleService != null) {
                            boolean result = swbleService.connectWithDevice(mDeviceAddress);
                            StringBuilder s2 = new StringBuilder("connect mDeviceAddress ").append(mDeviceAddress).append(" is ").append(result);
                        }
                    }
                }
            }
        }, 0, 3, TimeUnit.SECONDS);

    }

    @Override
    public final void resume() {
        super.resume();
        reconnecting = false;
        // Auto-reconnect is turned off before disconnecting, so the disconnect callback that
        // follows does not call onStart again.
        mAutoReconnect = false;
        if (reconnectTask != null) {
            reconnectTask.cancel(true);
            reconnectTask = null;
        }

        if (heartbeatTask != null) {
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }

        if (watchdogTask != null) {
            watchdogTask.cancel(true);
            watchdogTask = null;
        }

        if (bleManager != null) {
            if (bleManager.getSWbleService() != null) {
                bleManager.getSWbleService().disconnectWithDevice(mDeviceAddress);
            }
        }
    }

    @Override
    public final void startDevice() {
        // Clearing running lets the next countdown to zero start polling again.
        running = false;
    }

    @Override
    public final void stopDevice() {
        // Saves the current distance before clearing it.
        distanceSnapshot = (int) distance;
        distance = 0;
    }

    @Override
    public final void readSensors() {
    }

    @Override
    public final void onUpdate() {
        // Full teardown: every scheduled task is cancelled and both listeners are removed and
        // nulled, so no later SDK events reach this object.
        super.onUpdate();

        if (reconnectTask != null) {
            reconnectTask.cancel(true);
            reconnectTask = null;
        }

        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }

        if (heartbeatTask != null) {
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }

        if (watchdogTask != null) {
            watchdogTask.cancel(true);
            watchdogTask = null;
        }

        if (mSWDeviceController != null) {
            mSWDeviceController.removeDeviceCallback(runningEventListener);
            runningEventListener = null;
        }

        if (bleManager != null) {
            bleManager.removeDeviceCallback(deviceEventListener);
            bleManager.stopService();
            deviceEventListener = null;
        }
    }

    @Override
    public final void onReset() {
        ready = false;
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
        if (mSWDeviceController != null) {
            // Polling is cancelled before the machine is told to stop, and only then does the base
            // reset run.
            mSWDeviceController.stopMachine();
        }

        super.onReset();
    }

    @Override
    public final void setFeatureValue(Feature f, float value) {
        super.setFeatureValue(f, value);

        if (f == Feature.FEATURE_SLOPE) {
            if (previousSlope != slope) {
                // The inherited power field holds the target incline. Example: slope 20 with a
                // 0–15 range becomes 15, and a target of 7.9 is truncated to 7 by the long cast
                // below.
                power = slope;
                StringBuilder s = new StringBuilder("mtargetlevel before ").append(power);
                if (power > maxIncline) {
                    power = maxIncline;
                }
                if (power < minIncline) {
                    power = minIncline;
                }
                StringBuilder s1 = new StringBuilder("mtargetlevel after ").append(power);

                if (mSWDeviceController != null) {
                    mSWDeviceController.setIncline((long)power);
                }
            }
        }
    }

    public final void pollData() {
        if (mSWDeviceController != null) {
            float speed = mSWDeviceController.getSpeed();
            long incline = mSWDeviceController.getIncline();

            // The results of getCurTime and getCurDistance are discarded; distance is computed
            // locally from speed.
            mSWDeviceController.getCurTime();
            long calories = mSWDeviceController.getCurCalorie();
            mSWDeviceController.getCurDistance();
            long heartRate = mSWDeviceController.getHeartRate();

            currentSpeed = (int) speed;
            currentIncline = (int) incline;
            // Dividing by 3.6 turns a km/h reading into metres per second, which at one poll per
            // second is the metres for that tick; for example, 10.8 adds 3.
            this.distance += speed / 3.6f;
            currentHeartRate = (int) heartRate;
            StringBuilder s = new StringBuilder("DATA distance:").append(this.distance).append(" incline:").append(incline).append(" speed:").append(speed);
            // Calories are narrowed to short and heart rate to int before the sample is passed on.
            updateFromSpeed((short) calories, this.distance, incline, (int) heartRate, speed);
        }
    }

}
