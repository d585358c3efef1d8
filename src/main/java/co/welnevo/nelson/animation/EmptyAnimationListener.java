package co.welnevo.nelson.animation;

import android.view.animation.Animation;

/**
 * Animation listener with empty start and repeat callbacks.
 */
public abstract class EmptyAnimationListener implements Animation.AnimationListener {
    /**
     * Left empty so subclasses only need to implement onAnimationEnd.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
