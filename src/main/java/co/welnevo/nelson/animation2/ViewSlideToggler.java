/*
 * Slides a view up out of its place while a RecyclerView slides up and fades in, and reverses both
 * on the next call. Every distance is the list's height, read once in the constructor. Each toggle
 * starts a translation on the view and an animation set on the list, then flips isOpen. Listeners
 * on the animations make the change last after they end, shifting the view's Y by the same height
 * and setting the list visible or invisible.
 */
package co.welnevo.nelson.animation2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import co.welnevo.nelson.animation.EmptyAnimationListener;

public class ViewSlideToggler {
    private final View view;
    private final RecyclerView list;

    private TranslateAnimation hideTranslation;
    private TranslateAnimation showTranslation;

    private AnimationSet listShow;
    private AnimationSet listHide;

    /**
     * Starts true, so the first toggle hides the view and shows the list.
     */
    private boolean isOpen = true;

    private int viewHeight;

    public ViewSlideToggler(final View view, final RecyclerView list) {
        // Taken once here, so later size changes aren't picked up; before layout the height is 0,
        // which makes every slide and Y shift zero.
        viewHeight = list.getHeight();

        this.view = view;
        this.list = list;

        // Moves the view from its place to viewHeight above it; with a 300 px list the view ends
        // 300 px higher.
        this.hideTranslation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, -viewHeight);
        this.hideTranslation.setInterpolator(new AccelerateInterpolator());
        this.hideTranslation.setDuration(500);

        this.showTranslation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, viewHeight);
        this.showTranslation.setInterpolator(new DecelerateInterpolator());
        this.showTranslation.setDuration(500);

        // The true argument makes the set's interpolator apply to both children, so the slide and
        // the fade share one accelerating curve.
        this.listShow = new AnimationSet(true);
        this.listShow.setInterpolator(new AccelerateInterpolator());
        // The list starts viewHeight below its place and rises to it while fading in from
        // transparent.
        this.listShow.addAnimation(new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, viewHeight,
                Animation.ABSOLUTE, 0.0f));
        this.listShow.addAnimation(new AlphaAnimation(0, 1));
        this.listShow.setDuration(500);

        this.listHide = new AnimationSet(true);
        this.listHide.setInterpolator(new DecelerateInterpolator());
        // The list drops by viewHeight while fading out; the end listener then makes it INVISIBLE.
        this.listHide.addAnimation(new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, viewHeight));
        this.listHide.addAnimation(new AlphaAnimation(1, 0));
        this.listHide.setDuration(500);

        this.hideTranslation.setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation leaves the view back at its laid-out place when it ends, so Y
                // is moved by the same distance to keep it where the animation left it; posting
                // runs this after the current frame.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setY(view.getY() - viewHeight);
                    }
                });
            }
        });

        this.showTranslation.setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reverse shift: with a 300 px height, a view moved to Y −300 by the
                        // hide returns to Y 0.
                        view.setY(view.getY() + viewHeight);
                    }
                });
            }
        });

        this.listShow.setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                list.setVisibility(View.VISIBLE);
            }
        });

        this.listHide.setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                list.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void toggle() {
        if (isOpen) {
            view.startAnimation(hideTranslation);
            list.startAnimation(listShow);
        } else {
            view.startAnimation(showTranslation);
            list.startAnimation(listHide);
        }

        // isOpen flips as soon as the animations start, not when they end.
        isOpen = !isOpen;
    }
}
