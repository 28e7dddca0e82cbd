package com.carto.styles;

/** Stand-in for the Carto map SDK's BalloonPopupStyleBuilder; the stand-in draws plain balloons. */
public final class BalloonPopupStyleBuilder {
    public void setCornerRadius(int radius) {
    }

    public void setLeftMargins(BalloonPopupMargins margins) {
    }

    public void setRightMargins(BalloonPopupMargins margins) {
    }

    public void setTitleMargins(BalloonPopupMargins margins) {
    }

    public void setPlacementPriority(int priority) {
    }

    public BalloonPopupStyle buildStyle() {
        return new BalloonPopupStyle();
    }
}
