package com.obsavel.sdk.inride;

public class PowerData {
    public int power;
    public double speedKPH;
    public double cadenceRPM;
}
