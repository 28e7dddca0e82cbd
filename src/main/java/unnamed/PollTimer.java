/*
 * Runs a repeating one-second tick on a Handler. start posts a runnable that counts itself, posts
 * itself again and then calls the hook. stop, or a cleared running flag, ends the chain. All state
 * is guarded by the timer's monitor.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Polls once a second on the creating thread's looper (or the main looper) while started,
 * through an overridable hook; onPoll and onTick are the same hook under two names. Unlike
 * DelayedTask, start() restarts a running timer, so the count is always the polls since the last
 * start.
 */
public abstract class PollTimer {

    private static final int PERIOD_MS = 1000;

    private final Handler handler;
    private final String logTag;
    private boolean running;
    private long count;

    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            // Checking running under the lock makes a tick that was already queued before stop()
            // return without counting or rescheduling.
            synchronized (PollTimer.this) {
                if (!running) {
                    return;
                }
                count++;
                // Posting the next tick before the hook runs keeps it one period after this tick
                // began, however long onPoll takes.
                handler.postDelayed(this, PERIOD_MS);
            }
            onPoll();
        }
    };

    public PollTimer() {
        this("PollTimer");
    }

    public PollTimer(final String logTag) {
        this.logTag = logTag;
        final Looper looper = Looper.myLooper();
        // A thread without a looper falls back to the main looper, so its polls then run on the
        // main thread.
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    protected void onPoll() {
        onTick();
    }

    protected void onTick() {
    }

    /** The first poll comes one period after the start. */
    public final synchronized void start() {
        // Dropping any queued tick first keeps a single chain running even when start() is called
        // twice.
        handler.removeCallbacks(tick);
        running = true;
        count = 0;
        handler.postDelayed(tick, PERIOD_MS);
    }

    public final synchronized void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /** Counts the polls from zero again; the period goes on unchanged. */
    public final synchronized void reset() {
        count = 0;
    }

    public final synchronized boolean isRunning() {
        return running;
    }

    /** Polls since start. */
    public final synchronized long getCount() {
        return count;
    }

    /** Milliseconds since start, counted in polls. */
    public final synchronized long elapsedMillis() {
        // Counts polls, not wall time: after 5 polls this is 5000 ms even if the ticks ran late.
        return count * PERIOD_MS;
    }

    @Override
    public String toString() {
        return logTag;
    }
}
