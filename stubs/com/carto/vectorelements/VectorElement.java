package com.carto.vectorelements;

/** Stand-in for the Carto map SDK's VectorElement: something drawn on a vector layer. */
public abstract class VectorElement {
    /** Releases the element; the stand-in holds nothing native. */
    public void delete() {
    }
}
