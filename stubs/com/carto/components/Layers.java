package com.carto.components;

import com.carto.layers.Layer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Carto map SDK's Layers: the map view's layers, bottom first. */
public final class Layers {
    public final List<Layer> layers = new CopyOnWriteArrayList<Layer>();

    public void add(Layer layer) {
        layers.add(layer);
    }
}
