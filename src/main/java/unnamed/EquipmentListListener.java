/*
 * Receives equipment entries from a list request, each parsed into a Workout.
 */
package unnamed;

import java.util.List;

public interface EquipmentListListener {
    void onEquipmentsLoaded(List<Workout> equipments);
}
