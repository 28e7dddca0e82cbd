package unnamed;

/**
 * A connected display that shows a {@link DisplayConfiguration} and reports its buttons.
 */
public interface DisplayHelper {

    /** The display's buttons; the bit of each in the display state is its ordinal. */
    enum Button {
        NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST, SCREEN
    }

    enum ButtonPress {
        SINGLE, DOUBLE, LONG
    }
}
