// Stand-in for the Kinetic SDK (com.obsavel.sdk): an inRide power reading.
package com.obsavel.sdk.inride;

public class PowerData {
    public int power;
    public double speedKPH;
    public double cadenceRPM;
}
