package com.carto.core;

/** Stand-in for the Carto map SDK's Variant: the attributes of a layer loaded from a visualisation. */
public final class Variant {
}
