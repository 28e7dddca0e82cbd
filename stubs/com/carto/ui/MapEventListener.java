package com.carto.ui;

/** Stand-in for the Carto map SDK's MapEventListener. */
public abstract class MapEventListener {
    public void onMapClicked(MapClickInfo mapClickInfo) {
    }
}
