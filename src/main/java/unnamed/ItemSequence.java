/*
 * Collects setup items in insertion order along with the starting mode; add returns this so calls
 * chain.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of setup items, run in the order they are added, starting in a given mode. A mode
 * item switches the mode for the items after it; a default item runs in the current mode.
 */
class ItemSequence {
    int mode;
    /**
     * Holds any objects, ModeItem and DefaultItem among them; duplicates stay.
     */
    final List<Object> items = new ArrayList<>();

    final void setMode(int mode) {
        this.mode = mode;
    }

    final ItemSequence add(Object item) {
        items.add(item);
        return this;
    }

    static final class ModeItem {
        /**
         * The mode in force after this item.
         */
        final int mode;

        ModeItem(int mode) {
            this.mode = mode;
        }
    }

    static final class DefaultItem {
    }
}
