/*
 * Handles a tap on the terrain choice. It reports TERRAIN only on a real change, then closes the
 * dialog; the report has to come first because close clears the listener.
 */
package unnamed;

import android.view.View;

public final class MapTypeTerrainListener implements View.OnClickListener {

    final TrainerTypeDialog owner;

    public MapTypeTerrainListener(TrainerTypeDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.selectedType != RouteMap.MapType.TERRAIN) {
            this.owner.selectedType = RouteMap.MapType.TERRAIN;
            this.owner.listener.onTypeSelected(this.owner.selectedType);
        }

        this.owner.close();
    }
}
