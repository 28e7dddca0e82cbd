package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A Trainer fed from outside through ReadingSink; a single-thread scheduler averages the buffered
 * cadence and effort readings once per second.
 */
public class SampledEquipment extends Trainer implements ReadingSink {
    private List<Float> cadenceSamples = new ArrayList<Float>();
    private List<Float> speedSamples = new ArrayList<Float>();

    private double lastSampleTime;
    private ScheduledExecutorService scheduler3;

    protected float lastValue = -1;
    private float lastCadence4 = -1;
    private ScheduledFuture sampleTask;
    private boolean pausedFlag = false;
    private double distance = 0;
    protected float gearRatio = -1;
    protected float calibration = -1;

    protected Runnable sampleRunnable;

    protected int speedFactor = 21; // Multiplier applied to the averaged effort to get the speed.

    public SampledEquipment() {
        super();

        active = true;
        scheduler3 = Executors.newScheduledThreadPool(1);

        // The speed and cadence sampler, only if desired.
        sampleRunnable = new Runnable() {
            public void run() {
                sampleAndReport();
            }
        };
    }

    @Override
    final public void onStart() {
        paused = true;
        super.unpause();
        if (scheduler3 == null) {
            // Just in case some weirdness occured
            scheduler3 = Executors.newScheduledThreadPool(1);
        }
        if (sampleRunnable != null) {
            // initialize sampling task
            sampleTask = scheduler3.scheduleAtFixedRate(sampleRunnable, 0,
                    1, TimeUnit.SECONDS);
        }
    }

    @Override
    final public void resume() {
        super.resume();
        super.halt();

        // Stop the task that scheduled regular samples
        if (scheduler3 != null && sampleTask != null) {
            // false lets a sample that is already running finish instead of interrupting it.
            sampleTask.cancel(false);
        }
    }

    @Override
    final public void startDevice() {
        pausedFlag = false;
        lastCadence4 = -1;
        lastValue = -1;
        cadenceSamples.clear();
        speedSamples.clear();
    }

    @Override
    final public void stopDevice() {
        distance = 0;
        // Whole seconds only: dividing nanoTime by 10^9 drops the fraction, so 12345678901 ns
        // gives 12.
        lastSampleTime = System.nanoTime() / 1000000000L;
    }

    @Override
    final public void readSensors() {
        // We do NOT poll the sensors on this as we were fed information through onCadence & onEffort
    }

    /**
     * Collects a cadence reading for the next sample.
     */
    public synchronized void onCadence(float cadence) {
        // Once the buffer holds more than 50 readings, all of them are dropped before the next is
        // added.
        if (cadenceSamples.size() > 50) {
            cadenceSamples.clear();
        }
        cadenceSamples.add(cadence);
    }

    /**
     * Collects an effort reading for the next sample.
     */
    public final synchronized void onEffort(float effort) {
        if (speedSamples.size() > 50) {
            speedSamples.clear();
        }
        speedSamples.add(effort);
    }

    protected final synchronized void sampleAndReport() {
        // run code to post the data up to the device
        int cadence = -1;
        int lastDistance = (int) distance;
        float speed = -1;
        short power = -1;
        long now = System.nanoTime() / 1000000000L;

        // The average is truncated to an int: 80, 85 and 91 give 85.33, so 85. With no readings,
        // cadence stays -1.
        if (cadenceSamples.size() > 0) {
            float total = 0;
            for (float a : cadenceSamples)
                total += a;
            total /= cadenceSamples.size();
            cadenceSamples.clear();

            cadence = (int) total;
        }

        PowerCurve k = null;
        if (powerZones != null) {
            k = powerZones.get(currentZone);
        }

        // Calculate distance for tread mill & rowers
        if ((equipmentType == EquipmentType.TYPE_TREADMILL) ||
            (equipmentType == EquipmentType.TYPE_ROWING_MACHINE)) {
            if (speedSamples.size() > 0) {
                float total = 0;
                for (float a : speedSamples)
                    total += a;
                total /= speedSamples.size();
                speedSamples.clear();

                // Speed is the averaged effort times speedFactor; an average of 0.5 at the default
                // 21 gives 10.5 km/h.
                speed = total * speedFactor;

                double sampleTime = System.nanoTime() / 1000000000L;
                double timeDiff = sampleTime - lastSampleTime;
                lastSampleTime = sampleTime;

                // Converts km/h to m/s; 10.5 km/h is about 2.92 m/s, which adds 2.92 m over a 1 s
                // gap. The fraction is kept, and only the reported distance is whole metres.
                double metersPerSecond = speed / 3.6;
                double deltaDistance = metersPerSecond * timeDiff;
                distance += deltaDistance;
                lastDistance = (int) distance;
            }
        }

        // The first sample only records a baseline; a later rise in cadence fires notifyAutoStart
        // once, until startDevice clears pausedFlag.
        if (lastCadence4 == -1) {
            lastCadence4 = cadence;
        } else if (lastCadence4 < cadence && !pausedFlag) {
            super.notifyAutoStart();
            pausedFlag = true;
        }

        if (k != null) {
            // Uses the current zone's quadratic curve; coefficients 0.01 and 1 at cadence 90 give
            // 81 + 90 = 171.
            power = (short) ((double) (k.coefficientA * Math.pow(cadence, 2)) + (k.coefficientB * cadence));
        }
        idle = false;
        if (power != 0) {
            lastActiveTime = now;
        } else if (now >= lastActiveTime) {
            if (equipmentType != EquipmentType.TYPE_TREADMILL) {
                idle = true;
            }
        }

        // Treadmills report only speed and distance; other types also report cadence and power.
        if (equipmentType == EquipmentType.TYPE_TREADMILL) {
            updateFromSpeed((short) -1, lastDistance, -1, -1, speed);
        } else {
            emitSample((short) -1, lastDistance, -1, -1, cadence, speed, power);
        }
    }

    private long lastActiveTime = -1;
}
