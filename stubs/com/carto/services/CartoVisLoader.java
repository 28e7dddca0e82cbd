package com.carto.services;

import java.io.IOException;

/**
 * Stand-in for the Carto map SDK's CartoVisLoader. The map service can't be had here, so a
 * visualisation holds no layers and the map keeps its own.
 */
public final class CartoVisLoader {
    public void setDefaultVectorLayerMode(boolean enabled) {
    }

    public void loadVis(CartoVisBuilder builder, String url) throws IOException {
    }
}
