package com.carto.vectorelements;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.styles.BalloonPopupStyle;

/** Stand-in for the Carto map SDK's BalloonPopup: a labelled balloon pinned at a map position. */
public final class BalloonPopup extends VectorElement {
    public final MapPos pos;
    public final String title;
    public final String description;

    /**
     * The style is dropped, so every balloon is drawn the same way, whereas the SDK draws each
     * balloon with the style it is given.
     */
    public BalloonPopup(MapPos pos, BalloonPopupStyle style, String title, String description) {
        this.pos = pos;
        this.title = title;
        this.description = description;
    }

    public MapBounds getBounds() {
        return new MapBounds(pos, pos);
    }
}
