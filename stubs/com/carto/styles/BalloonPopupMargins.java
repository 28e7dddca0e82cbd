package com.carto.styles;

/** Stand-in for the Carto map SDK's BalloonPopupMargins. */
public final class BalloonPopupMargins {
    public BalloonPopupMargins(int left, int top, int right, int bottom) {
    }
}
