/*
 * Keeps insertion order through a LinkedHashSet, so a repeated add is ignored and the head is the
 * oldest element still present.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A first-in first-out line that holds each element at most once. Callers synchronize on it.
 */
final class DequeMap<T> {
    private final LinkedHashSet<T> items = new LinkedHashSet<>();

    /**
     * Adds at the tail; an element already in line keeps its place.
     */
    void add(T item) {
        // A duplicate add returns false inside the set and leaves the order unchanged.
        items.add(item);
    }

    boolean remove(T item) {
        return items.remove(item);
    }

    /**
     * The element at the head, which stays in line until it is removed; null when empty.
     */
    T poll() {
        // Only peeks; the caller must call remove to advance the line.
        Iterator<T> it = items.iterator();
        return it.hasNext() ? it.next() : null;
    }
}
