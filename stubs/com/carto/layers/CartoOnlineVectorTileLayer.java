package com.carto.layers;

/** Stand-in for the Carto map SDK's online base map layer; the stand-in fetches no tiles. */
public final class CartoOnlineVectorTileLayer extends Layer {
    public CartoOnlineVectorTileLayer(CartoBaseMapStyle style) {
    }
}
