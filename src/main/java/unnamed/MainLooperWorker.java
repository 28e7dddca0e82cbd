package unnamed;

import android.os.Looper;

/**
 * Variant of {@link LogHandler} that can be bound to the main looper.
 */
@Deprecated @SuppressWarnings("InstanceMethodNamingConvention")
public class MainLooperWorker extends LogHandler {

    /**
     * Creates instance with given log tag.
     *
     * @param logTag
     *        initial log tag
     */
    @Deprecated public MainLooperWorker(String logTag) {

        super(logTag);
    }

    /**
     * Private, so a looper is only chosen through ofMainLooper.
     */
    @Deprecated private MainLooperWorker(final Looper looper, final String logTag) {

        super(looper, logTag);
    }

    /**
     * Always binds to the main looper, whichever thread calls this.
     */
    @Deprecated public static MainLooperWorker ofMainLooper(String logTag) {

        return new MainLooperWorker(Looper.getMainLooper(), logTag);
    }

}
