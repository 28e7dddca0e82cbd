package com.carto.layers;

import com.carto.datasources.LocalVectorDataSource;

/** Stand-in for the Carto map SDK's VectorLayer: draws the elements of a data source. */
public final class VectorLayer extends Layer {
    public final LocalVectorDataSource dataSource;

    public VectorLayer(LocalVectorDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
