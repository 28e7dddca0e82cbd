package com.carto.datasources;

import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Carto map SDK's LocalVectorDataSource: the elements a vector layer shows. */
public final class LocalVectorDataSource {
    public final List<VectorElement> elements = new CopyOnWriteArrayList<VectorElement>();

    /**
     * The projection is ignored, so element positions are always drawn as base-projection meters,
     * while the SDK reads them in the projection passed here.
     */
    public LocalVectorDataSource(Projection projection) {
    }

    public void add(VectorElement element) {
        elements.add(element);
    }

    public void remove(VectorElement element) {
        elements.remove(element);
    }
}
