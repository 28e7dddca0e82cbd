// Stand-in for the Kinetic SDK (com.obsavel.sdk): a Smart Control power reading.
package com.obsavel.sdk.smartcontrol;

public class PowerData {
    public int power;
    public double speedKPH;
    public double cadenceRPM;
}
