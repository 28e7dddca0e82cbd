/*
 * Receives the equipment list and the scanning state from SensorListPresenter.
 */
package unnamed;

import java.util.List;

public interface SensorListView {

    void showSensors(List<Workout> sensors);

    void setScanning(boolean status);

}
