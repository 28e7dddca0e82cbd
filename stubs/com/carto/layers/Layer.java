package com.carto.layers;

/** Stand-in for the Carto map SDK's Layer: one layer of the map view. */
public abstract class Layer {
}
