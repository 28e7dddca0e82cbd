package com.carto.services;

import com.carto.core.Variant;
import com.carto.layers.Layer;

/** Stand-in for the Carto map SDK's CartoVisBuilder: receives the layers of a loaded visualisation. */
public abstract class CartoVisBuilder {
    public void addLayer(Layer layer, Variant attributes) {
    }
}
