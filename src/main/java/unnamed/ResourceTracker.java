/*
 * Records int arrays paired with animators, and keeps a current animator reference that clears
 * itself when that same animator ends. track registers the shared end callback on each animator
 * and appends an entry.
 */
package unnamed;

import java.util.ArrayList;

final class ResourceTracker {

    final ArrayList<TrackedEntry> entries;

    TrackedEntry pending;

    Animator2 current;

    private final Animator2.AnimatorEndListener releaseCallback = new Animator2.AnimatorListenerAdapter2() {
        @Override
        public final void onEnd(final Animator2 animator)
        {
            // The identity check keeps the end of some other tracked animator from clearing
            // current.
            if (current == animator) {
                current = null;
            }
        }
    };

    public ResourceTracker()
    {
        entries = new ArrayList<TrackedEntry>();
        pending = null;
        current = null;
    }

    public final void track(final int[] resources, final Animator2 animator)
    {
        final TrackedEntry entry = new TrackedEntry(resources, animator);

        animator.setEndListener(releaseCallback);

        entries.add(entry);
    }

    static final class TrackedEntry {

        final int[] indices;

        final Animator2 target;

        TrackedEntry(final int[] indices, final Animator2 target)
        {
            this.indices = indices;
            this.target = target;
        }

    }

}
