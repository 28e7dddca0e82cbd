package unnamed;

import android.os.Looper;

/**
 * {@link DelayedTask} bound to the main looper, created with a fixed delay of 1000.
 */
@SuppressWarnings({"InstanceMethodNamingConvention", "StaticMethodNamingConvention"})
@Deprecated public final class ScheduledMainLooperTask extends DelayedTask {

    @Deprecated private ScheduledMainLooperTask(final Looper looper, final String logTag, final Runnable runnable) {

        // The delay is fixed at 1000, in DelayedTask's units. Callers cannot change it.
        super(1000, looper, logTag, runnable);
    }

    /**
     * Creates new instance of task which will post given {@code runnable}
     * on main looper with a delay of 1000.
     *
     * @param logTag
     *
     * @param runnable
     *        task to post on main thread with delay
     *
     * @return fully ready task
     */
    @Deprecated public static ScheduledMainLooperTask create(String logTag, Runnable runnable) {

        // Always binds to the main looper, so the runnable runs on the main thread whichever
        // thread calls create.
        return new ScheduledMainLooperTask(Looper.getMainLooper(), logTag, runnable);
    }

}
