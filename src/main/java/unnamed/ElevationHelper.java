/*
 * Configures view shadows on Lollipop and later. It can give a view a rectangular outline from its
 * bounds, load a state list animator named in XML attributes, or build one in code that animates
 * elevation according to the view's state.
 */
package unnamed;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Helper for elevation setups.
 *
 * Lollipop-based SDK is required for using the helper.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ElevationHelper {

    /**
     * Index 0 in the styled-attribute reads below refers to this single entry.
     */
    private static final int[] STATE_LIST_ATTRS = {
            android.R.attr.stateListAnimator};

    public static void setBoundsOutline(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

    public static void loadStateListAnimator(View view,
                                             AttributeSet attrs, int defStyle) {
        final Context context = view.getContext();
        // defStyle is passed as the default style resource, and no default style attribute is
        // used.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, STATE_LIST_ATTRS, 0, defStyle);

        try {
            // The view keeps its current animator unless the attribute resolves to a value.
            if (a.hasValue(0)) {
                view.setStateListAnimator(
                        AnimatorInflater.loadStateListAnimator(context, a.getResourceId(0, 0)));
            }
        } finally {
            // Make sure we always do this
            a.recycle();
        }
    }

    public static void applyElevation(View view, float value) {
        final int animDuration = view .getResources()
                .getInteger(R.integer.app_bar_elevation_anim_duration);
        StateListAnimator stateListAnimator = new StateListAnimator();
        // StateListAnimator plays the first spec that matches, so order matters. An enabled,
        // collapsible view that is not collapsed gets 0. Any other enabled view, such as an
        // enabled collapsed one, gets value. The empty spec matches everything else and drops to 0
        // with no animation.
        stateListAnimator.addState(new int[] {android.R.attr.enabled, R.attr.state_collapsible, -R.attr.state_collapsed},
                ObjectAnimator.ofFloat(view, "elevation", 0).setDuration(animDuration));
        stateListAnimator.addState(new int[] {android.R.attr.enabled},
                ObjectAnimator.ofFloat(view, "elevation", value).setDuration(animDuration));
        stateListAnimator.addState(new int[] {}, ObjectAnimator.ofFloat(view, "elevation", 0).setDuration(0));
        view.setStateListAnimator(stateListAnimator);
    }
}
