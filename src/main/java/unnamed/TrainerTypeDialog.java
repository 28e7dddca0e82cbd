/*
 * Holds what the map-type click and cancel listeners share: the current selection, the listener to
 * notify and the AlertDialog that close dismisses.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public final class TrainerTypeDialog {

    // contexts
    public Context context;

    TypeSelectionListener listener;

    public int selectedType;
    public AlertDialog dialog;

    public TrainerTypeDialog(Context context, int selectedType, TypeSelectionListener listener) {

        this.context = context;
        this.selectedType = selectedType;
        this.listener = listener;

    }

    /**
     * dialog must be assigned before this is called. Afterwards listener is null, so this instance
     * cannot report another selection.
     */
    public final void close() {
        this.dialog.dismiss();

        this.context  = null;
        this.listener = null;
    }

}
