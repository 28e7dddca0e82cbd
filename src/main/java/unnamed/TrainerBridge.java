/*
 * Holds a TypeView and declares the trainer types that SensorListPresenter uses to filter
 * equipment models; NONE matches no model.
 */
package unnamed;

public final class TrainerBridge {

    private TypeView bridge;

    public enum TrainerType {
        NONE,
        HOME_TRAINER,
        EXERCISE_BIKE,
        TREADMILL,
        ELLIPTICAL,
        ROWING_MACHINE;
    }

    public TrainerBridge(TypeView bridge) {
        this.bridge = bridge;
    }

}
