/*
 * Callbacks through which KettlerDevice reports decoded values and authentication results; onRpm,
 * onPowerCurrent, onSpeedCurrent, onDistance and onStrokeCount also receive the fields of rower
 * status frames.
 */
package unnamed;

public interface KettlerListener {
    void onAuthenticated();

    void onAuthenticationFailed();

    void onSpeedCurrent(float speed);

    void onDistance(int distance);

    void onRpm(int rpm);

    void onPowerCurrent(int watts);

    void onPulse(int pulse);

    void onSpeedTarget(int speed);

    void onSpeedMax(int speedMax);

    void onSpeed(int speedI);

    void onBrakeLevel(int brakeLevelValue);

    void onBrakeLevelMin(int brakeLevelMin);

    void onBrakeLevelMax(int brakeLevelMax);

    void onPowerMin(int powerMin);

    void onPowerMax(int powerMax);

    void onStrokeCount(int strokeCount);

    void onPowerRange(int powerRange);

    void onStartStop(int startStop);

    void onInclinationCurrent(int inclinationCurrent);

    void onInclinationMin(int inclinationMin);

    void onInclinationMax(int inclinationMax);
}
