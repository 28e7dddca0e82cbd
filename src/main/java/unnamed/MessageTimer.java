/*
 * Schedules delayed main-thread messages for a current and a next request, each holding its
 * callback weakly, through one shared instance from getInstance. current and next are guarded by
 * lock: the public methods and the handler take it, and the package helpers read the fields
 * expecting the caller to hold it. Each timeout is a what-0 message whose obj is the request, so
 * removeCallbacksAndMessages(request) cancels exactly that request's messages.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

final class MessageTimer {
    private static MessageTimer instance;
    private final Handler handler;
    final Object lock;
    DisplayRequest current;
    DisplayRequest next;

    interface Callback {}

    static final class DisplayRequest {
        WeakReference<Callback> callback;
        int duration;
        boolean paused;

        /**
         * A null candidate never matches, and once the callback is collected get returns null, so
         * no candidate matches either.
         */
        final boolean matches(Callback candidate) {
            return candidate != null && this.callback.get() == candidate;
        }
    }

    static MessageTimer getInstance() {
        if (instance == null) {
            instance = new MessageTimer();
        }
        return instance;
    }

    private MessageTimer() {
        this.lock = new Object();
        // Main looper, so messages are handled on the main thread whatever thread scheduled them.
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                boolean z = true;
                switch (message.what) {
                    case 0:
                        DisplayRequest request = (DisplayRequest) message.obj;
                        synchronized (lock) {
                            // A request that is no longer current or next is ignored.
                            if (MessageTimer.this.current == request || MessageTimer.this.next == request) {
                                MessageTimer.this.clearIfCallbackGone(request);
                                break;
                            }
                        }
                        break;
                    default:
                        z = false;
                        break;
                }
                return z;
            }
        });
    }

    public final void pause(Callback callback) {
        synchronized (this.lock) {
            if (isCurrent(callback)) {
                // Dropping the pending message stops the timeout; a second pause does nothing.
                if (!this.current.paused) {
                    this.current.paused = true;
                    this.handler.removeCallbacksAndMessages(this.current);
                }
            }
        }
    }

    public final void resume(Callback callback) {
        synchronized (this.lock) {
            if (isCurrent(callback)) {
                if (this.current.paused) {
                    this.current.paused = false;
                    // Reposts the full duration, not the time left when paused.
                    scheduleTimeout(this.current);
                }
            }
        }
    }

    public final boolean isCurrentOrNext(Callback callback) {
        boolean z;
        synchronized (this.lock) {
            z = isCurrent(callback) || isNext(callback);
        }
        return z;
    }

    /**
     * While the callback is still reachable, drops the request's pending messages and returns
     * true; if it was collected, returns false and leaves them.
     */
    final boolean clearIfCallbackGone(DisplayRequest request) {
        if (((Callback) request.callback.get()) != null) {
            this.handler.removeCallbacksAndMessages(request);
            return true;
        }
        return false;
    }

    final boolean isCurrent(Callback callback) {
        return this.current != null && this.current.matches(callback);
    }

    final boolean isNext(Callback callback) {
        return this.next != null && this.next.matches(callback);
    }

    /**
     * A duration of -2 posts nothing. A positive duration is used in milliseconds, -1 gives 1500
     * ms, and 0 or any other negative gives 2750 ms. Earlier messages for the request are removed
     * first, so rescheduling replaces rather than adds.
     */
    final void scheduleTimeout(DisplayRequest request) {
        if (request.duration != -2) {
            int duration = 2750;
            if (request.duration > 0) {
                duration = request.duration;
            } else if (request.duration == -1) {
                duration = 1500;
            }
            this.handler.removeCallbacksAndMessages(request);
            this.handler.sendMessageDelayed(Message.obtain(this.handler, 0, request), duration);
        }
    }
}
