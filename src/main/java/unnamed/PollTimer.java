package unnamed;

import android.os.Looper;

/**
 * A DelayedTask that polls once a second through an overridable hook; onPoll and onTick are
 * the same hook under two names. start() restarts the count.
 */
public abstract class PollTimer extends DelayedTask {

    private static final int PERIOD_MS = 1000;

    /** Hands the task's runs to the timer, which exists only after the super constructor. */
    private static final class Forward implements Runnable {
        PollTimer timer;

        @Override
        public final void run() {
            timer.onPoll();
        }
    }

    public PollTimer() {
        this("PollTimer");
    }

    public PollTimer(final String logTag) {
        this(logTag, new Forward());
    }

    private PollTimer(final String logTag, final Forward forward) {
        super(PERIOD_MS, Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper(),
                logTag, forward);
        forward.timer = this;
    }

    protected void onPoll() {
        onTick();
    }

    protected void onTick() {
    }

    /** Polls since start. */
    public final long getCount() {
        return tickCount() / PERIOD_MS;
    }

    /** Milliseconds since start, counted in polls. */
    public final long elapsedMillis() {
        return tickCount();
    }
}
