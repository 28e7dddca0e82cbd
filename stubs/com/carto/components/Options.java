package com.carto.components;

import com.carto.projections.Projection;

/** Stand-in for the Carto map SDK's map Options. */
public final class Options {
    private final Projection baseProjection = new Projection();

    public Projection getBaseProjection() {
        return baseProjection;
    }
}
