package com.dsi.ant.sim;

import com.dsi.ant.message.MessageUtils;

/**
 * Device stand-in: a simulated ANT+ FE-C smart trainer (device type 17, equipment type trainer).
 * The rider pedals at a cadence with an effort of riderPower; the display sets target power
 * (page 0x31), track resistance with grade (0x33), basic resistance (0x30) and the user
 * configuration (0x37). Power follows the mode, and the speed is what that power gives on the
 * grade for rider and bike mass. It sends general FE data (0x10) and trainer data (0x19), and its
 * capabilities (0x36) when asked with page 0x46.
 */
public final class FitnessEquipmentSensor extends SimSensor {
    public enum Mode { NONE, BASIC_RESISTANCE, TARGET_POWER, SIMULATION }

    public volatile int riderPower = 150;
    public volatile int cadence = 85;
    public boolean simulationModeSupported = true;

    public volatile Mode mode = Mode.NONE;
    public volatile double targetPower;
    /** Grade in percent. */
    public volatile double grade;
    public volatile double rollingResistance = 0.004;
    /** Basic resistance in percent. */
    public volatile double resistance;
    public volatile double userWeight = 75;
    public volatile double bicycleWeight = 10;

    private double elapsed;
    private double distance;
    private int eventCount;
    private long accumulatedPower;
    private boolean capabilitiesRequested;

    public FitnessEquipmentSensor(int deviceNumber) {
        super(17, deviceNumber);
    }

    /** Power at the pedals now, in W. */
    public int getPower() {
        if (cadence == 0) return 0;
        switch (mode) {
            case TARGET_POWER:
                return (int) Math.round(targetPower);
            case BASIC_RESISTANCE:
                return (int) Math.round(cadence / 90.0 * (50 + 3 * resistance));
            default:
                return riderPower;
        }
    }

    /** Speed in m/s that the power holds on the grade (rolling resistance, climbing, air). */
    public double getSpeed() {
        double power = getPower();
        double slope = mode == Mode.SIMULATION ? grade / 100 : 0;
        double force = (userWeight + bicycleWeight) * 9.81 * (slope + rollingResistance);
        double low = 0;
        double high = 30;
        for (int i = 0; i < 50; i++) {
            double v = (low + high) / 2;
            if (v * force + 0.5 * 1.2 * 0.4 * v * v * v > power) high = v;
            else low = v;
        }
        return low;
    }

    @Override
    protected void advance(double seconds) {
        elapsed += seconds;
        distance += getSpeed() * seconds;
    }

    @Override
    protected synchronized byte[] dataPage(int messageCount) {
        if (capabilitiesRequested) {
            capabilitiesRequested = false;
            int flags = 0x01 | 0x02 | (simulationModeSupported ? 0x04 : 0);
            return new byte[]{0x36, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xE8, 0x03, (byte) flags};
        }
        int power = getPower();
        int state = getSpeed() > 0 ? 3 : 2;
        if (messageCount % 2 == 0) {
            eventCount++;
            accumulatedPower += power;
            byte[] page = new byte[]{0x19, (byte) eventCount, (byte) cadence, 0, 0, (byte) power,
                    (byte) ((power >> 8) & 0x0F), (byte) (state << 4)};
            MessageUtils.placeInArray(accumulatedPower, page, 2, 3);
            return page;
        }
        int speed = (int) Math.round(getSpeed() * 1000);
        return new byte[]{0x10, 25, (byte) (elapsed * 4), (byte) distance, (byte) speed,
                (byte) (speed >> 8), (byte) 0xFF, (byte) (0x04 | (state << 4))};
    }

    @Override
    public synchronized void onPageFromDisplay(byte[] page) {
        switch (page[0] & 0xFF) {
            case 0x30:
                resistance = (page[7] & 0xFF) * 0.5;
                mode = Mode.BASIC_RESISTANCE;
                break;
            case 0x31:
                targetPower = MessageUtils.numberFromBytes(page, 6, 2) * 0.25;
                mode = Mode.TARGET_POWER;
                break;
            case 0x33:
                grade = MessageUtils.numberFromBytes(page, 5, 2) * 0.01 - 200;
                if ((page[7] & 0xFF) != 0xFF) rollingResistance = (page[7] & 0xFF) * 5e-5;
                mode = Mode.SIMULATION;
                break;
            case 0x37:
                userWeight = MessageUtils.numberFromBytes(page, 1, 2) * 0.01;
                bicycleWeight = (((page[4] & 0xF0) >> 4) | ((page[5] & 0xFF) << 4)) * 0.05;
                break;
            case 0x46:
                capabilitiesRequested = (page[6] & 0xFF) == 0x36;
                break;
            default:
                break;
        }
    }
}
