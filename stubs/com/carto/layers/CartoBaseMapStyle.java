package com.carto.layers;

/** Stand-in for the Carto map SDK's base map styles. */
public enum CartoBaseMapStyle {
    CARTO_BASEMAP_STYLE_DEFAULT
}
