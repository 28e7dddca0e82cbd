/*
 * Callback interface with a single no-argument method for the pop-up's dismissal.
 */
package unnamed;

/**
 * Told when the kinos bonus pop-up has slid away.
 */
public interface PopupDismissListener {
    void onDismiss();
}
