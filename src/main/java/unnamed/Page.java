/*
 * Mutable display page with a fixed id, holding its elements in insertion order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a display configuration.
 */
public class Page {
    public final int id;
    boolean hidden;
    private final List<PageElement> elements = new ArrayList<>();

    public Page(int id) {
        this.id = id;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter the page.
     */
    public final List<PageElement> getElements() {
        return elements;
    }
}
