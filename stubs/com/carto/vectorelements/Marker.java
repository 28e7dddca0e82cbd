package com.carto.vectorelements;

/** Stand-in for the Carto map SDK's Marker. */
public final class Marker extends VectorElement {
}
