/*
 * Hosts the library's camera-based cardio fragment inside its own layout and forwards each
 * exercise reading to a ReadingSink. onCreateView inflates the layout once and then reuses it.
 * onActivityCreated builds both listeners and puts the library's mFeedback view into the frame.
 * The listeners are registered in onResume and unregistered in onPause, so readings flow only
 * while the fragment is resumed. onDestroyView empties the frame.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sydato.sdk.lib.BitGymCardioFragment;
import com.sydato.sdk.lib.CameraError;
import com.sydato.sdk.lib.ExerciseReadingData;
import com.sydato.sdk.lib.ReadingListener;

public class BitGymCardioHostFragment extends BitGymCardioFragment {
    public ReadingListener<ExerciseReadingData> exerciseListener;
    public ReadingListener<CameraError> cameraErrorListener;

    /**
     * Set from outside; while it is null, readings are dropped.
     */
    public ReadingSink sink;

    private View feedbackView;
    private FrameLayout bitGymFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the first inflated view, so any later onCreateView returns that same view.
        if (this.feedbackView == null) {
            this.feedbackView = inflater.inflate(BitGymR.layout.fragment_bitgym, container, false);
        }

        return this.feedbackView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        exerciseListener = new ReadingListener<ExerciseReadingData>() {
            public void OnNewReading(ExerciseReadingData data) {
                if (sink != null) {
                    sink.onCadence(data.cadence);
                    sink.onEffort(data.effort);
                }
            }
        };

        cameraErrorListener = new ReadingListener<CameraError>() {
            public void OnNewReading(CameraError data) {
                data.toString();
            }
        };

        bitGymFrame = (FrameLayout) this.feedbackView.findViewById(BitGymR.id.bitGymFrame);
        bitGymFrame.addView(this.mFeedback);
        this.mFeedback.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterExerciseReadingUpdateListener(exerciseListener);
        unregisterCameraErrorListener(cameraErrorListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        registerExerciseReadingUpdateListener(exerciseListener);
        registerCameraErrorListener(cameraErrorListener);
    }

    @Override
    public void onDestroyView () {
        if (bitGymFrame != null) {
            // Removes mFeedback from the frame so the next onActivityCreated can add it again;
            // addView throws if the child still has a parent.
            bitGymFrame.removeAllViews();
        }
        super.onDestroyView();
    }
}
