package unnamed;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(14)
class TransitionScene {

    ViewGroup sceneRoot;

    Runnable exitAction;

    /**
     * Returns the scene stored as the current scene on the given root view, or null if none is set.
     */
    static TransitionScene getCurrentScene(View sceneRoot)
    {
        // The cast throws ClassCastException if that tag holds an object of another type.
        return (TransitionScene) sceneRoot.getTag(R.id.transition_current_scene);
    }

}
