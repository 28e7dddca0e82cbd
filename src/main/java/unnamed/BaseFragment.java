/*
 * Base for the detection steps' fragments. onAttach stores the host activity as context, activity
 * and listener. Each step reports to the host only through StepController, whose calls map onto
 * the host's SensorDataListener methods. Those calls are valid only after onAttach, and
 * getFragmentId needs state set by the subclass first. Next defaults to ending the detection as
 * passed; steps may override it.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * A step of the advanced equipment detection. The host activity hears the step's results through
 * listener.
 */
public class BaseFragment extends Fragment {
    public enum SelectionState {
        BITGYM_SELECTION,
        ADVANCED_BLE,
        ADVANCED_BLE_ALT,
        DEVICE_CONNECT,
        DEVICE_CONNECT_CHECK,
        ADVANCED_ICONSOLE,
        INITIAL,
        MANUAL_SELECTION,
        FOOTPOD
    }

    protected SelectionState state;
    protected Context context;
    protected Activity activity;
    protected SensorDataListener listener;
    /**
     * Created with the fragment, but its calls reach listener, which stays null until onAttach
     * runs.
     */
    protected final StepController stepController = new StepController();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        this.activity = activity;
        // The host activity must implement SensorDataListener, or this cast throws
        // ClassCastException.
        listener = (SensorDataListener) activity;
    }

    /** The id the host compares with the step it reports as done. */
    public int getFragmentId() {
        // The subclass must set state before this call; otherwise it throws NullPointerException.
        return state.ordinal();
    }

    /** Next was pressed on the host: the step is finished and passed. */
    public void onClickNext(int selectedEquipmentId) {
        // The selected id is ignored here; only an overriding step uses it.
        stepController.finishStep(true);
    }

    /** The step's reports to the host, under the names the steps use. */
    public final class StepController {
        /** Records the equipment id the step found or the user picked; the host enables Next. */
        public void setNextStep(int equipmentId) {
            listener.onDistanceChanged(equipmentId);
        }

        /** Ends the detection; when passed, the host saves the equipment and opens the profile. */
        public void finishStep(boolean passed) {
            listener.onEnabledChanged(passed);
        }

        /** Ends the detection with the kind of sensor the step found. */
        public void finishStepWithSensor(boolean passed, EquipmentLoader.SensorKind sensorKind) {
            listener.onActiveChanged(passed, sensorKind);
        }

        /** The step is connecting: Next stays off. */
        public void showProgress() {
            // Sends the same call as finishStep(false), so the host sees no difference between the
            // two.
            listener.onEnabledChanged(false);
        }

        /** The equipment answered: the host shows the step's choices and Next. */
        public void detectionFinished() {
            listener.onReset();
        }

        /** The equipment did not answer: the host moves on to its next step. */
        public void detectionFailed(SelectionState failed) {
            // The host receives the failed step as its ordinal.
            listener.onCadenceChanged(failed.ordinal());
        }
    }
}
