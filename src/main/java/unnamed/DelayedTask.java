/*
 * Repeats a runnable on one looper's handler at a fixed, adjustable period until it is stopped,
 * counting the ticks. start, stop and the accessors share one lock, while each tick runs on the
 * looper's thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on a looper every period until stopped, counting its ticks.
 */
public class DelayedTask {
    private int periodMs;
    private final Handler handler;
    private final String logTag;
    private final Runnable runnable;
    private boolean running;
    private long count;

    /**
     * Reschedules itself before running the task, so the period is measured from the start of each
     * tick, and a stop called inside the task still removes the tick just posted.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            // Catches a tick that was already dequeued when stop ran.
            if (!running) {
                return;
            }
            count++;
            // Reads periodMs afresh each time, which is how setPeriodMs takes effect.
            handler.postDelayed(this, periodMs);
            runnable.run();
        }
    };

    protected DelayedTask(final int periodMs, final Looper looper, final String logTag, final Runnable runnable) {
        this.periodMs = periodMs;
        this.handler = new Handler(looper);
        this.logTag = logTag;
        this.runnable = runnable;
    }

    /**
     * Binds to the calling thread's looper, or to the main looper when the thread has none.
     */
    public static DelayedTask create(final int periodMs, final String logTag, final Runnable runnable) {
        final Looper looper = Looper.myLooper();
        // Falls back to the main looper, so the task then runs on the UI thread.
        return new DelayedTask(periodMs, looper != null ? looper : Looper.getMainLooper(), logTag, runnable);
    }

    /**
     * The first run comes one period after the start; a running task is left as it is.
     */
    public final synchronized void start() {
        if (!running) {
            running = true;
            // Resets the count on every fresh start, so getStage counts only the current run.
            count = 0;
            handler.postDelayed(tick, periodMs);
        }
    }

    public final synchronized void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Ticks run since the last start or reset.
     */
    public final synchronized long getStage() {
        return count;
    }

    /**
     * Counts the ticks from zero again; the period goes on unchanged.
     */
    public final synchronized void reset() {
        count = 0;
    }

    /**
     * The next tick comes one new period after the one already due.
     */
    public final synchronized void setPeriodMs(final int periodMs) {
        this.periodMs = periodMs;
    }

    public final synchronized boolean isRunning() {
        return running;
    }

    /**
     * Time covered by the ticks so far, in milliseconds.
     */
    public final synchronized long tickCount() {
        // Uses the current period for every tick: 5 ticks at 200 ms give 1000, even if the period
        // changed after some of them.
        return count * periodMs;
    }
}
