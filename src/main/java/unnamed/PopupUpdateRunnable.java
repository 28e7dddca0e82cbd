package unnamed;

/**
 * Refreshes the equipment popup; posted so that it runs once the menu views exist.
 */
public final class PopupUpdateRunnable implements Runnable {
    private final BluetoothPopup popup;

    public PopupUpdateRunnable(BluetoothPopup popup) {
        this.popup = popup;
    }

    @Override
    public final void run() {
        popup.updatePopup();
    }
}
