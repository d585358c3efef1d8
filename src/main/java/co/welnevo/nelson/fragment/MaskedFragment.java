/*
 * Adds an optional mask on top of BaseFragment, the view with id disabled_mask. Showing it makes
 * it visible and clickable so it catches touches, and hiding it does the reverse with a fade on
 * KitKat and later.
 */
package co.welnevo.nelson.fragment;

import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;

public class MaskedFragment extends BaseFragment {

    private View disabledMask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        disabledMask = view.findViewById(R.id.disabled_mask);
    }

    public void hideMask() {
        if (disabledMask != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The delayed transition has to begin before the visibility change so the fade
                // picks that change up.
                TransitionManager.beginDelayedTransition((ViewGroup) getView(), new Fade());
            }
            disabledMask.setVisibility(View.INVISIBLE);
            disabledMask.setClickable(false);
        }
    }

    public void showMask() {
        if (disabledMask != null) {
            disabledMask.setVisibility(View.VISIBLE);
            disabledMask.setClickable(true);
        }
    }
}
