/*
 * Runs posted work on a single background HandlerThread named by the constructor's argument. start
 * creates the thread and its handler once, and post hands work to that handler. Both lock
 * threadState, so a post never sees a thread without its handler. Posting before start only logs a
 * warning.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The looper that GATT callbacks are handed to: a thread of its own runs them one at a time, in
 * the order they arrive. The state machine stops it by quitting threadState.thread.
 */
final class GattLogger {
    static final Logger log = new Logger("GATTCallbackLooper");

    private final String name;
    /**
     * Guards both fields; a null thread means the looper is stopped.
     */
    final ThreadState threadState = new ThreadState();

    static final class ThreadState {
        HandlerThread thread;
        Handler handler;
    }

    GattLogger(String name) {
        this.name = name;
    }

    GattLogger start() {
        synchronized (threadState) {
            if (threadState.thread == null) {
                // A repeated start only warns, so one thread backs the handler.
                threadState.thread = new HandlerThread(name);
                threadState.thread.start();
                // getLooper waits for the new thread's looper, so the handler is ready before
                // start returns.
                threadState.handler = new Handler(threadState.thread.getLooper());
            } else {
                log.warn("start already started");
            }
        }
        return this;
    }

    /**
     * Work posted after stop is logged and dropped.
     */
    void post(Runnable runnable) {
        synchronized (threadState) {
            if (threadState.handler == null) {
                log.warn("post already stopped");
                return;
            }
            threadState.handler.post(runnable);
        }
    }
}
