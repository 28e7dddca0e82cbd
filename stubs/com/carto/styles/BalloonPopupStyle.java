package com.carto.styles;

/** Stand-in for the Carto map SDK's BalloonPopupStyle. */
public final class BalloonPopupStyle {
}
