/*
 * Handles a tap on the road choice. It reports NORMAL only when the selection changes, then closes
 * the dialog, which clears the listener it just used.
 */
package unnamed;

import android.view.View;

public final class MapTypeRoadListener implements View.OnClickListener {

    final TrainerTypeDialog owner;

    public MapTypeRoadListener(TrainerTypeDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {

        if (owner.selectedType != RouteMap.MapType.NORMAL) {
            owner.selectedType = RouteMap.MapType.NORMAL;
            owner.listener.onTypeSelected(owner.selectedType);
        }

        owner.close();
    }
}
