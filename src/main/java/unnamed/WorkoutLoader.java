/*
 * Loads one stored training by id from the local database and closes the helper right after that
 * single read. The equipment type is taken from the model whose id matches the last segment's
 * equipment id. fetchData then starts an ActivityRemoveTask for the training's sync id.
 */
package unnamed;

import android.content.Context;

public final class WorkoutLoader {

    public Trainer.EquipmentType sensorType;
    public Context context;
    public Activity workout;
    public TrainingSession2 appSettings = TrainingSession2.getInstance();
    private ApiClient preferences = ApiClient.getInstance();

    public WorkoutLoader(Context context, long trainerId) {

        this.context = context;

        DatabaseManager db = new DatabaseManager(context);
        db.open();
        this.workout = new ActivityDao(db.database).getTraining(trainerId);
        db.dbHelper.close();

        // There is no break, so the last matching model wins; with no match sensorType stays null.
        for (Trainer.EquipmentModel model : Trainer.EquipmentModel.values()) {
            if (model.id == Long.valueOf(this.workout.lastSegment().jalriliaEquipmentId)) {
                this.sensorType = model.equipmentType;
            }
        }

    }

    public final void fetchData(ActivityRemoveListener listener) {
        (new ActivityRemoveTask(listener, this.preferences, this.workout.jalriliaSyncId)).execute();
    }
}
