/*
 * Closes the owning TrainerTypeDialog when its dialog is cancelled, which dismisses it and clears
 * its context and listener.
 */
package unnamed;

import android.content.DialogInterface;

public final class MapTypeCancelListener implements DialogInterface.OnCancelListener {

    final TrainerTypeDialog owner;

    public MapTypeCancelListener(TrainerTypeDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.owner.close();
    }
}
