/*
 * Declares control of a multi-stage trainer spindown and the callbacks that report it. A caller
 * registers a Listener, starts a run with startSpinDown, and can poll getSpinDownState or stop the
 * run with abortSpinDown. The Listener hears each state change, the outcome of each of the two
 * spindowns, the brake strength factor found, or a FailureReason.
 */
package unnamed;

/**
 * The advanced spindown of a smart trainer: an optional warm-up, a spindown with the brake off and
 * one with the brake on, from which the trainer's brake strength factor is set.
 */
public interface SpinDownAdvancedApi extends Capability {

    /** The rider warms up for this long before the first spindown. */
    WarmUpTiming WARM_UP_TIMING = new WarmUpTiming(10 * 60 * 1000);

    /** The wheel speed the rider reaches before each spindown. */
    Speed ON_SPEED_THRESHOLD = Speed.fromKilometersPerHour(32);

    /**
     * Declared in the order the interface comment describes the run, from READY through the
     * warm-up and the brake-off and brake-on spinup and spindown pairs to FINALIZING.
     */
    enum SpinDownStateType {
        READY, WARMING_UP, BRAKE_OFF_SPINUP, BRAKE_OFF_SPINDOWN, BRAKE_ON_SPINUP, BRAKE_ON_SPINDOWN, FINALIZING
    }

    enum FailureReason {
        ABORTED, KICKR_NOT_PROVIDING_DATA, CONTINUED_SPEEDUP_DURING_SPINDOWN,
        START_WARMUP_REQUEST_FAILED, START_WARMUP_RSP_FAILED, START_WARMUP_RSP_TIMEOUT,
        START_BRAKE_OFF_REQUEST_FAILED, START_BRAKE_OFF_RSP_FAILED, START_BRAKE_OFF_RSP_TIMEOUT,
        BRAKE_OFF_SPINUP_TIMEOUT, BRAKE_OFF_SPINDOWN_TIMEOUT,
        START_BRAKE_ON_REQUEST_FAILED, START_BRAKE_ON_RSP_FAILED, START_BRAKE_ON_RSP_TIMEOUT,
        BRAKE_ON_SPINUP_TIMEOUT, BRAKE_ON_SPINDOWN_TIMEOUT,
        SET_BRAKE_STRENGTH_RSP_FAILED, SET_BRAKE_STRENGTH_RSP_TIMEOUT
    }

    /** The result of one spindown. */
    interface SpinDownOutcome {
    }

    /** Told of each step of a spindown run, on the thread that drives the state machine. */
    interface Listener {
        void onSpinDownStateChanged(SpinDownStateType type);

        void onSpinDownFailed(FailureReason reason);

        void onBrakeOffSpinDownResult(SpinDownOutcome result);

        void onBrakeOnSpinDownResult(SpinDownOutcome result);

        void onDeterminedBrakeFactor(double brakeStrengthFactor);
    }

    void addListener(Listener listener);

    /**
     * Its constructor is package-private, so only code in this package creates timings;
     * WARM_UP_TIMING holds 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    final class WarmUpTiming {
        public final long warmUpDurationMs;

        WarmUpTiming(long warmUpDurationMs) {
            this.warmUpDurationMs = warmUpDurationMs;
        }
    }

    /** Starts a spindown, with or without the warm-up; false if it cannot start now. */
    boolean startSpinDown(boolean includeWarmup);

    /** Stops a running spindown. */
    boolean abortSpinDown();

    /** Sets the brake strength factor back to 1. */
    boolean resetBrakeStrength();

    SpinDownStateType getSpinDownState();
}
