/*
 * Builds a pipe-separated list of equipment model keys that suit the chosen trainer type and hands
 * it to EquipmentListTask together with the AppConfig tokens. The constructor starts this at once,
 * so the view is set to scanning before any result arrives. The task's results come back through
 * onEquipmentsLoaded and go straight to showSensors.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class SensorListPresenter implements EquipmentListListener {

    private SensorListView listener;
    private AppConfig settings = AppConfig.getInstance();
    private TrainerBridge.TrainerType trainerType = TrainerBridge.TrainerType.NONE;

    public SensorListPresenter(SensorListView listener, TrainerBridge.TrainerType type) {
        this.listener = listener;
        this.trainerType = type;
        this.loadSensors();
    }

    private void loadSensors() {

        listener.setScanning(true);

        String protocols = "";
        int[] sensorTypeFilter = this.settings.routeColors;

        // binarySearch below needs a sorted array; this sorts the shared config array in place.
        Arrays.sort(sensorTypeFilter);

        for (Trainer.EquipmentModel model : Trainer.EquipmentModel.values()) {

            // skip bike speed cadence sensors on trainer or fitness
            if (this.settings.tilesUrl.equals("trainer") || this.settings.tilesUrl.equals("fitness")) {

                if (model.key.equals("bikeSpeedCadence")) {
                    continue;
                }
            }

            // skip ANT+ bike speed cadence sensors
            if (model.key.equals("antPlusBikeSpeedCadence")) {
                continue;
            }

            boolean requireTypeMatch = false;
            // A model is considered only when its id appears in routeColors.
            if (Arrays.binarySearch(sensorTypeFilter, model.id) >= 0) {
                requireTypeMatch = true;
            }

            // only equipments whose id is in the configured list
            if (requireTypeMatch) {

                boolean display = false;
                switch (trainerType) {

                    // Home trainer and exercise bike both fall through to the same bike check;
                    // NONE selects no model at all.
                    case HOME_TRAINER:
                    case EXERCISE_BIKE:
                        if (model.equipmentType == Trainer.EquipmentType.TYPE_BIKE) {
                            display = true;
                        }
                        break;
                    case TREADMILL:
                        if (model.equipmentType == Trainer.EquipmentType.TYPE_TREADMILL || model.equipmentType == Trainer.EquipmentType.TYPE_STRIDE) {
                            display = true;
                        }
                        break;
                    case ELLIPTICAL:
                        if (model.equipmentType == Trainer.EquipmentType.TYPE_ELLIPTICAL) {
                            display = true;
                        }
                        break;
                    case ROWING_MACHINE:
                        if (model.equipmentType == Trainer.EquipmentType.TYPE_ROWING_MACHINE) {
                            display = true;
                        }
                        break;
                    case NONE:
                        break;
                }

                if (display) {
                    // Each kept key is followed by a pipe; for keys a and b this builds "a|b|".
                    protocols += model.key + "|";
                }
            }
        }

        // Drops the trailing pipe, so "a|b|" becomes "a|b"; with no match the string stays empty
        // and is sent as is.
        if (protocols.length() > 0) {
            protocols = protocols.substring(0, protocols.length() - 1);
        }

        new EquipmentListTask(this, protocols, settings.refreshToken, settings.accessToken).execute();

    }

    @Override
    public final void onEquipmentsLoaded(List<Workout> items) {
        this.listener.showSensors(items);
    }

}
