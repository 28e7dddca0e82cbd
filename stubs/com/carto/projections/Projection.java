package com.carto.projections;

import com.carto.core.MapPos;

/** Stand-in for the Carto map SDK's base projection: spherical Web Mercator, in meters. */
public final class Projection {
    private static final double RADIUS = 6378137.0;

    public MapPos fromLatLong(double latitude, double longitude) {
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) * RADIUS;
        return new MapPos(Math.toRadians(longitude) * RADIUS, y);
    }

    /** Returns x as longitude and y as latitude, in degrees. */
    public MapPos toWgs84(MapPos pos) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(pos.getY() / RADIUS)) - Math.PI / 2);
        return new MapPos(Math.toDegrees(pos.getX() / RADIUS), latitude);
    }
}
