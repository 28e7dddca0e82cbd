/*
 * Base for the SDK-decoded trainers. Subclasses store decoded power data in smartPower or
 * inRidePower and call startUpdates. A one-second task then reads that data, adds distance and
 * emits a sample. onUpdate cancels the task before the base update runs, and startDevice clears
 * the distance.
 */
package unnamed;

import android.content.Context;

import com.obsavel.sdk.inride.PowerData;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static unnamed.Trainer.EquipmentType.TYPE_TREADMILL;

public class SdkPowerTrainer extends PollingBleDevice {
    private ScheduledFuture updateTask;
    private long lastPowerTime = -1;
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Metres kept with their fraction and truncated to an int only when emitted.
     */
    private float distance;

    protected PowerData inRidePower;
    protected com.obsavel.sdk.smartcontrol.PowerData smartPower;

    protected byte[] calibration;

    public SdkPowerTrainer(Context context, String address) {
        super(context, address);
    }

    @Override
    public void startDevice() {
        super.startDevice();
        distance = 0;
    }

    @Override
    public final void onUpdate() {
        // Final, so no subclass can drop this cancel before super.onUpdate runs.
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
        super.onUpdate();
    }

    protected void startUpdates() {
        // The first run is immediate, then one run per second on the single scheduler thread.
        updateTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateMetrics();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void updateMetrics() {
        // Whole seconds from the monotonic clock, compared only with lastPowerTime.
        long now = System.nanoTime() / 1000000000;

        int power = 0;

        idle = false;
        // smartPower wins when both are set. Speed in km/h over a one-second tick gives metres,
        // kept with their fraction, so 20 km/h adds 5.56 m.
        if (smartPower != null) {
            power = smartPower.power;
            distance += smartPower.speedKPH / 3.6;
        }
        else if (inRidePower != null) {
            power = inRidePower.power;
            distance += inRidePower.speedKPH / 3.6;
        }

        // A tick with zero power marks the device idle unless it is a treadmill.
        if (power > 0) {
            lastPowerTime = now;
        }
        else if (now >= lastPowerTime) {
            if (equipmentType != TYPE_TREADMILL) {
                idle = true;
            }
        }

        // Heart rate and resistance are sent as -1. With no decoded data nothing is emitted,
        // though distance and idle are still updated.
        if (smartPower != null) {
            emitSample((short) -1, (int) distance, -1, -1, (int)smartPower.cadenceRPM, (float)smartPower.speedKPH, (short) smartPower.power);
        }
        else if (inRidePower != null) {
            emitSample((short) -1, (int) distance, -1, -1, (int)inRidePower.cadenceRPM, (float)inRidePower.speedKPH, (short) inRidePower.power);
        }
    }
}
