/*
 * Keeps the two corner positions as given; center is their midpoint, and containment includes the
 * edges.
 */
package com.carto.core;

/** Stand-in for the Carto map SDK's MapBounds: the box between two map positions. */
public final class MapBounds {
    private final MapPos min;
    private final MapPos max;

    public MapBounds(MapPos min, MapPos max) {
        this.min = min;
        this.max = max;
    }

    public MapPos getCenter() {
        return new MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2);
    }

    public boolean contains(MapPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY() && pos.getY() <= max.getY();
    }

    @Override
    public String toString() {
        return "MapBounds [min=" + min + ", max=" + max + "]";
    }
}
