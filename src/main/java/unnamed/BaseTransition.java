/*
 * Abstract transition base that holds the delegate impl for its subclass to set.
 */
package unnamed;

/**
 * Transition whose work is done by impl, which the subclass chooses.
 */
public abstract class BaseTransition extends ViewTransitionBase {

    TransitionDelegate impl;

    BaseTransition() {
        super(true);
    }
}
