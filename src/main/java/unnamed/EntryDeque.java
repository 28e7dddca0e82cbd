/*
 * An ArrayDeque that can also be filled, in order, from any iterator.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Double-ended queue of entries; can be filled from an iterator as a snapshot.
 */
public class EntryDeque<E> extends ArrayDeque<E> {

    public EntryDeque() {
        super();
    }

    public EntryDeque(final Iterator<? extends E> iterator) {
        super();
        // The iterator is used up. A null element throws, because ArrayDeque rejects nulls.
        while (iterator.hasNext()) {
            add(iterator.next());
        }
    }
}
