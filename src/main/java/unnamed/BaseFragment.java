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
        BITGYM_SELECTION
    }

    protected SelectionState state;
    protected Context context;
    protected SensorDataListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        listener = (SensorDataListener) activity;
    }
}
