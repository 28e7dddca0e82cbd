/*
 * Receives the activity items parsed from a list request.
 */
package unnamed;

import java.util.List;

public interface ActivityListListener {
    void onActivitiesLoaded(List<Item> activities);

}
