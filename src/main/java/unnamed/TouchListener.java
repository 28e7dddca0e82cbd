package unnamed;

import android.view.MotionEvent;

/**
 * Base interface for chart listeners.
 */
public interface TouchListener {

    /**
     * Handle the native motion event.
     *
     * @param event
     *            the motion event
     *
     * @return whether the event was handled
     */
    boolean onTouch(MotionEvent event);
}
