package com.carto.ui;

import com.carto.core.MapPos;

/** Stand-in for the Carto map SDK's MapClickInfo: where the map was tapped. */
public final class MapClickInfo {
    private final MapPos clickPos;

    public MapClickInfo(MapPos clickPos) {
        this.clickPos = clickPos;
    }

    public MapPos getClickPos() {
        return clickPos;
    }
}
