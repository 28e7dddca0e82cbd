/*
 * A display that listeners register with through addPageListener. Each callback matches one kind
 * of report from the display: a button press with its press type, a setting read back, a page
 * index, or the progress and outcome of loading a configuration. Reordering the Button constants
 * changes which state bit each constant stands for.
 */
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

    /** Told of the display's buttons, settings, page changes and configuration loads, on the helper's handler. */
    interface PageListener {
        void onButtonPressed(Button button, ButtonPress press);

        void onBacklightPercentReceived(int backlightPercent);

        void onColorInvertedReceived(boolean colorInverted);

        void onDisplayOptionsReceived(DateDisplayOptionsPacket.DateFormat dateFormat, DateDisplayOptionsPacket.TimeFormat timeFormat,
                DateDisplayOptionsPacket.DayOfWeek startDayOfWeek, DateDisplayOptionsPacket.WatchfaceStyle watchfaceStyle);

        void onConfigVersionsReceived(int[] versions);

        void onAutoPageScrollReceived();

        void onNotificationDisplayReceived(boolean enabled);

        void onPageIndexReceived(int pageIndex);

        void onLoadProgressChanged(int progress);

        void onLoadComplete();

        /**
         * The failure carries RflktLoader's result, which tells the listener why the load stopped.
         */
        void onLoadFailed(RflktLoader.LoadResult loadResult);
    }

    void addPageListener(PageListener listener);
}
