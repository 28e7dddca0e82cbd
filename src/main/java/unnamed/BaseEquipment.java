/*
 * Drives a trainer over its device connection and turns the device's reports into trainer samples.
 * onStart opens the link when autoControl is set. onConnected sends an authentication read and
 * arms a two-second timeout, and onAuthenticated then runs dataRunnable once per second.
 * Disconnects and closed links queue a retry through onStart five seconds later. The listener
 * callbacks only store the latest reported value, and processData reads those fields to compute
 * speed, power, distance and idle state. Slope changes go back to the device as a brake level, and
 * onUpdate cancels all pending tasks and shuts the three schedulers down.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BaseEquipment extends Trainer implements GattListener, KettlerListener
{
    private static final String TAG;
    protected String address;
    protected int minLevel;
    protected int maxLevel;
    protected final int minBrake;
    protected final int maxBrake;
    protected final int defaultBrake;
    protected float brakeOffset;
    protected boolean connectRequested;
    /**
     * dataScheduler runs dataTask, which onAuthenticated builds from dataRunnable; it is null
     * after onUpdate until onAuthenticated recreates it.
     */
    private ScheduledExecutorService dataScheduler;
    private ScheduledFuture dataTask;
    protected Runnable dataRunnable;
    protected int lastValue;
    /**
     * -1 means no cadence has been seen yet; onConnected and stopDevice reset it to that.
     */
    protected int lastRpm;
    protected KettlerDevice connection;
    protected boolean authenticated;
    /**
     * At most one authentication timeout and one retry are pending, because each new schedule
     * cancels the previous task first.
     */
    private ScheduledFuture authTimeoutTask;
    private ScheduledFuture autoRefreshTask;
    private int targetLevel;
    /**
     * In the reading fields, -1 means the device has not reported the value yet; the constructor
     * starts them all there.
     */
    protected int currentPower;
    private float currentSpeed;
    protected float currentLevel;
    private int pulse;
    private int calories;
    private int rpm;
    private int rawDistance;
    protected boolean startSent;
    private ScheduledExecutorService autoRefreshScheduler;
    private ScheduledExecutorService authScheduler;
    private float distanceMeters;
    /**
     * The first nonnegative power seen; processData fires auto-start when a later sample differs
     * from it.
     */
    private int lastPowerSample;
    private boolean modeOneActive;
    /** While set, the first distance reading is kept in startDistance (-1: none yet). */
    protected boolean trackDistance;
    protected int startDistance = -1;
    int sampleCount;
    @Override
    public void onDistance(int distance) {
        targetLevel = distance;
    }
    @Override
    public void onRpm(int rpm) {
        this.rpm = rpm;
    }
    @Override
    public void onPowerCurrent(int power) {
        currentPower = power;
    }
    @Override
    public final void onPulse(int dist) {
        rawDistance = dist;
    }
    @Override
    public void onSpeedCurrent(float speed) {
        currentSpeed = speed;
    }
    @Override
    public final void onSpeedTarget(int pulse) {
        this.pulse = pulse;
    }
    @Override
    public final void onSpeedMax(int calories) {
        this.calories = calories;
    }
    @Override
    public void onSpeed(int i) {
        currentSpeed = (float)i;
    }
    @Override
    public void onBrakeLevel(int i) {
        currentLevel = (float)i;
    }
    @Override
    public final void onBrakeLevelMin(int minLevel) {
        this.minLevel = minLevel;
        // Also mirrors the minimum into the inherited ratio field, the same pairing resetRanges
        // uses.
        ratio = (float)minLevel;
    }
    @Override
    public final void onBrakeLevelMax(int maxLevel) {
        this.maxLevel = maxLevel;
        maxSpeed = (float)maxLevel;
    }
    @Override
    public final void onPowerMin(int i) {
        targetSpeed = i;
    }
    @Override
    public final void onPowerMax(int i) {
        targetPower = i;
        new StringBuilder("maxPower is ").append(targetPower);
    }
    @Override
    public void onStrokeCount(int i) {
    }
    @Override
    public final void onPowerRange(int i) {
        // True only for range 1; the switch maps 0, 1 and 2 to their modes and any other value to
        // MODE_NONE.
        modeOneActive = (i == 1);
        switch (i) {
            case 0: {
                sourceType = ResolutionMode.MODE_0;
                break;
            }
            case 1: {
                sourceType = ResolutionMode.MODE_1;
                break;
            }
            case 2: {
                sourceType = ResolutionMode.MODE_2;
                break;
            }
            default: {
                sourceType = ResolutionMode.MODE_NONE;
                break;
            }
        }
    }
    @Override
    public final void onStartStop(int i) {
        // Only the first report of 0 after startDevice cleared startSent marks the trainer ready
        // and notifies. Later reports are ignored until startDevice runs again, and processData's
        // auto-start also sets startSent.
        if (!startSent && i == 0) {
            ready = true;
            super.notifyStatus();
            startSent = true;
        }
    }
    @Override
    public final void onInclinationCurrent(int i) {
        // Inclination arrives in tenths: 35 gives 3.5.
        currentLevel = (float)i / 10.0f;
    }
    @Override
    public final void onInclinationMin(int i) {
        // Integer division drops the tenths before the cast: 35 gives minLevel 3 and ratio 3.0.
        minLevel = i / 10;
        ratio = (float)(i / 10);
        new StringBuilder("min is ").append(minLevel);
    }
    @Override
    public final void onInclinationMax(int i) {
        maxLevel = i / 10;
        maxSpeed = (float)(i / 10);
        new StringBuilder("max is ").append(maxLevel);
    }

    /**
     * The constructor creates three single-thread schedulers, one each for data polling, retries
     * and the authentication timeout. The connection gets this object both as its listener and as
     * its gattListener.
     */
    public BaseEquipment(final String address) {
        this.address = "";
        this.minLevel = 1;
        this.maxLevel = 5;
        this.minBrake = -10;
        this.maxBrake = 10;
        this.defaultBrake = 5;
        this.brakeOffset = 0.0f;
        this.connectRequested = false;
        this.dataScheduler = Executors.newScheduledThreadPool(1);
        this.dataTask = null;
        this.dataRunnable = null;
        this.lastValue = 0;
        this.lastRpm = -1;
        this.targetLevel = -1;
        this.currentPower = -1;
        this.currentSpeed = -1.0f;
        this.currentLevel = -1.0f;
        this.pulse = -1;
        this.calories = -1;
        this.rpm = -1;
        this.rawDistance = -1;
        this.startSent = false;
        this.autoRefreshScheduler = Executors.newScheduledThreadPool(1);
        this.authScheduler = Executors.newScheduledThreadPool(1);
        this.lastPowerSample = -1;
        this.sampleCount = 0;
        this.address = address;
        this.connection = new KettlerDevice(address, this);
        this.connection.gattListener = this;
        this.ready = false;
        this.active = true;
    }

    @Override
    public final void onStart() {
        // Without autoControl nothing is opened; resume tears down any existing link instead.
        if (this.autoControl) {
            this.connectRequested = true;
            this.connection.open();
        }
        else {
            this.resume();
        }
    }

    @Override
    public final void resume() {
        // Marks the trainer not ready, lets the subclass stop its workout and stops polling. It
        // then clears connectRequested and authenticated, so a late onConnected or retry does not
        // reopen the link, and finally closes the link.
        this.ready = false;
        this.onWorkoutStop();
        this.cancelDataTask();
        this.connectRequested = false;
        this.authenticated = false;
        this.connection.closeLink();
    }

    @Override
    public final void startDevice() {
        this.startSent = false;
    }

    @Override
    public final void stopDevice() {
        // Clears per-workout state so the next workout starts with no cadence, zero level and
        // slope, and no accumulated distance.
        this.lastRpm = -1;
        this.level = 0.0f;
        this.slope = 0.0f;
        this.distanceMeters = 0.0f;
    }

    @Override
    public final void readSensors() {
    }

    @Override
    public final void onConnected() {
        // A connection that was not requested, or one that arrives while autoControl is off, is
        // torn down through resume.
        if (this.connectRequested && this.autoControl) {
            this.lastRpm = -1;
            // authenticated stays false until onAuthenticated runs.
            this.connection.writeFrame(KettlerProtocol.Parameter.AUTHENTIFICATION, KettlerProtocol.Action.READ, null);
            // Cancels an earlier timeout so that only one is pending.
            if (this.authTimeoutTask != null) {
                this.authTimeoutTask.cancel(true);
                this.authTimeoutTask = null;
            }
            // gives up when authentication has not completed within two seconds
            this.authTimeoutTask = this.authScheduler.schedule(new Runnable() {
                @Override
                public final void run() {
                    // A timeout that fires while still unauthenticated goes through
                    // onDisconnected, which pauses and queues a retry in five seconds.
                    if (!authenticated) {
                        onDisconnected();
                    }
                }
            }, 2L, TimeUnit.SECONDS);
        }
        else {
            this.resume();
        }
    }

    @Override
    public final void onDisconnected() {
        // Pauses rather than halts and leaves the data task running, unlike onConnectionClosed,
        // then queues a reconnect attempt.
        super.pause();
        this.authenticated = false;
        this.scheduleAutoRefresh();
    }

    @Override
    public final void onConnectionClosed() {
        super.halt();
        this.authenticated = false;
        this.cancelDataTask();
        this.scheduleAutoRefresh();
    }

    // Retries the connection after five seconds.
    private void scheduleAutoRefresh() {
        // Retries only when firstRun, connectRequested and autoControl are all set, so after
        // resume clears connectRequested nothing is rescheduled. A pending retry is replaced,
        // which keeps at most one queued.
        if (this.firstRun && this.connectRequested && this.autoControl) {
            if (this.autoRefreshTask != null) {
                this.autoRefreshTask.cancel(true);
                this.autoRefreshTask = null;
            }
            this.autoRefreshTask = this.autoRefreshScheduler.schedule(new Runnable() {
                @Override
                public final void run() {
                    onStart();
                }
            }, 5L, TimeUnit.SECONDS);
        }
    }

    @Override
    public void setFeatureValue(final Trainer.Feature feature, final float n) {
        super.setFeatureValue(feature, n);
        // Only slope changes reach the device; the superclass alone stores the other features.
        if (feature == Trainer.Feature.FEATURE_SLOPE) {
            this.sendBrakeLevel();
        }
    }

    protected void sendBrakeLevel() {
        // Sends only when the slope differs from the last one sent. Recording previousSlope
        // afterwards keeps a repeated equal slope from being sent again.
        if (this.previousSlope != this.slope) {
            final int estimateCadence = estimateCadence(this.slope, this.minLevel, this.maxLevel);
            this.connection.sendByteCommand(KettlerProtocol.Parameter.BRAKE_LEVEL, KettlerProtocol.Action.WRITE, estimateCadence);
            this.previousSlope = this.slope;
        }
    }

    private void cancelDataTask() {
        // Cancels without clearing dataTask, so a later call cancels the same finished future
        // again, which has no effect.
        if (this.dataScheduler != null && this.dataTask != null) {
            this.dataTask.cancel(true);
        }
    }

    @Override
    public void onDataReceived(final byte[] array) {
    }

    @Override
    public void onPowerChanged(final float n) {
    }

    @Override
    public void onSlopeChanged(final float n) {
    }

    public final void releaseConnection() {
        this.connection.release();
        this.ready = false;
    }

    @Override
    public final void onUpdate() {
        // Cancels each pending task, then shuts its scheduler down with shutdownNow, which
        // interrupts running tasks.
        super.onUpdate();
        if (this.autoRefreshTask != null) {
            this.autoRefreshTask.cancel(true);
            this.autoRefreshTask = null;
        }
        this.autoRefreshScheduler.shutdownNow();
        this.autoRefreshScheduler = null;
        if (this.authTimeoutTask != null) {
            this.authTimeoutTask.cancel(true);
            this.authTimeoutTask = null;
        }
        this.authScheduler.shutdownNow();
        this.authScheduler = null;
        if (this.dataTask != null) {
            this.dataTask.cancel(true);
            this.dataTask = null;
        }
        this.dataScheduler.shutdownNow();
        this.dataScheduler = null;
    }

    public void sendBrakeMode(final Trainer.BrakeMode brakeMode) {
        new StringBuilder("sendDeviceBrakeMode ").append(brakeMode);
        // The second byte follows brakeMode: 0 for TARGET_POWER, otherwise 1.
        final byte[] array = { 0, (byte)((brakeMode == Trainer.BrakeMode.TARGET_POWER) ? 0 : 1) };
        this.connection.writeFrame(KettlerProtocol.Parameter.DEVICE_BRAKE_MODE, KettlerProtocol.Action.WRITE, array);
    }

    protected final void processData() {
        double n;
        // featureDefaults decides which readings are used; a disabled feature is reported as -1.
        if (this.featureDefaults.get(Trainer.Feature.FEATURE_SPEED)) {
            n = this.currentSpeed;
        }
        else {
            n = -1.0;
        }
        short n3;
        if (this.featureDefaults.get(Trainer.Feature.FEATURE_POWER)) {
            n3 = (short) this.currentPower;
            if (this.currentPower >= 0) {
                // The first nonnegative power becomes the baseline. The first later sample that
                // differs from it while startSent is false fires auto-start once and restarts
                // distance at zero; for example, a baseline of 0 followed by 45.
                if (this.lastPowerSample == -1) {
                    this.lastPowerSample = n3;
                }
                else if (this.lastPowerSample != n3 && !this.startSent) {
                    super.notifyAutoStart();
                    this.distanceMeters = 0.0f;
                    this.startSent = true;
                }
            }
        }
        else {
            n3 = -1;
        }
        // With one call per second, each call adds the meters covered in that second: 18 km/h adds
        // 5 m.
        if (n > 0.0) {
            // speed in km/h divided by 3.6 gives meters per second
            this.distanceMeters = (float) (this.distanceMeters + n / 3.6);
        }
        // Treadmills are never idle here. Other equipment is idle at 5 W or less, which includes
        // -1 when power is disabled.
        this.idle = (this.equipmentType != Trainer.EquipmentType.TYPE_TREADMILL && n3 <= 5);
        // Whole seconds from the monotonic nanoTime clock, not from wall-clock time.
        this.lastUpdateSecond = System.nanoTime() / 1000000000L;
        // Each reading is copied once into a local, so the values logged and passed on match even
        // if a callback updates the field meanwhile.
        final float currentLevel = this.currentLevel;
        final int rawDistance = this.rawDistance;
        final int rpm = this.rpm;
        // With cadence but no speed reading, speed comes from rpm and wheelCircumference: 90 rpm
        // with 2100 gives 90 × 2100 × 0.00006 ≈ 11.34. This runs after the distance step, so
        // derived speed adds no distance.
        if (this.featureDefaults.get(Trainer.Feature.FEATURE_CADENCE) && !this.featureDefaults.get(Trainer.Feature.FEATURE_SPEED)) {
            n = rpm * this.wheelCircumference * 5.999999848427251E-5;
        }
        if (this.equipmentType == Trainer.EquipmentType.TYPE_TREADMILL) {
            super.updateFromSpeed((short)(-1), this.distanceMeters, currentLevel, rawDistance, (float)n);
        }
        else {
            // Distance goes out as whole meters, with the fraction truncated.
            final int n4 = (this.distanceMeters > -1.0f) ? ((int)this.distanceMeters) : -1;
            new StringBuilder("onData distance:").append(n4).append(" rpm:").append(rpm).append(" watt:").append(n3).append(" speed:").append(n);
            super.emitSample((short)(-1), n4, currentLevel, rawDistance, rpm, (float)n, n3);
        }
    }

    @Override
    public void onAuthenticated() {
        // Setting authenticated first makes a still-pending timeout do nothing.
        this.authenticated = true;
        super.unpause();
        if (this.connectRequested) {
            if (this.dataScheduler == null) {
                this.dataScheduler = Executors.newScheduledThreadPool(1);
            }
            // The subclass sets dataRunnable here; if it stays null, no polling starts.
            this.prepareDataTask();
            if (this.dataRunnable != null) {
                this.cancelDataTask();
                // Any earlier task is cancelled, then the runnable runs at once and every second
                // after that.
                this.dataTask = this.dataScheduler.scheduleAtFixedRate(this.dataRunnable, 0L, 1L, TimeUnit.SECONDS);
            }
        }
    }

    protected void prepareDataTask() {
    }

    protected void onWorkoutStop() {
    }

    protected final void resetRanges() {
        // -1 in both limits means not reported, and the inherited ratio and maxSpeed mirror them.
        ratio = (float)(this.minLevel = -1);
        maxSpeed = (float)(this.maxLevel = -1);
    }

    @Override
    public final void onAuthenticationFailed() {
        // Pauses without queuing a retry, unlike onDisconnected.
        this.authenticated = false;
        super.pause();
    }

    static {
        TAG = BaseEquipment.class.getSimpleName();
    }
}
