package com.obsavel.sdk.smartcontrol;

public class PowerData {
    public int power;
    public double speedKPH;
    public double cadenceRPM;
}
