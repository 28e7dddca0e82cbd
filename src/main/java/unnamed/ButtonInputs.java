/*
 * Capability through which a device reports presses of four named buttons, each with one of five
 * actions, to listeners added with addListener.
 */
package unnamed;

/**
 * Button presses reported by a device, such as the switches of an electronic shifting system.
 */
public interface ButtonInputs extends Capability {

    enum Button {
        LEFT_1, LEFT_2, RIGHT_1, RIGHT_2
    }

    enum ButtonAction {
        PRESS, DOUBLE_PRESS, UP, LONG_PRESS, LONG_PRESS_CONTINUE
    }

    interface ButtonInputEvent {
    }

    /** Told of each button event. */
    interface ButtonInputListener {
        void onButtonInputData(ButtonInputEvent data);
    }

    void addListener(ButtonInputListener listener);
}
