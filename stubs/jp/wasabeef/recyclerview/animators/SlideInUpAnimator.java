/*
 * animateAdd parks each added holder one item height down and transparent. runPendingAnimations
 * lets DefaultItemAnimator start its own queues, then starts every parked slide after a delay.
 * That delay is the remove duration plus the longer of the move and change durations, counting
 * only kinds scheduled since the last run: with the default durations, removals plus moves give
 * 120 + 250 = 370 ms. runningAdds keeps isRunning true until each slide's listener ends it.
 */
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SlideInUpAnimator of wasabeef's recyclerview-animators
 * (jp.wasabeef.recyclerview.animators). Its releases on Maven Central are either built on the
 * ItemAnimator API from before support library 23 (1.x, which fails with 28) or on AndroidX (4.x).
 * An item animator in which an added item slides up into place from one item height below while
 * it fades in, after the removals, moves and changes of the same pass, which are
 * DefaultItemAnimator's.
 */
public class SlideInUpAnimator extends DefaultItemAnimator {

    private final List<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> runningAdds = new ArrayList<>();
    private boolean removalsPending;
    private boolean movesPending;
    private boolean changesPending;

    public SlideInUpAnimator() {
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        boolean scheduled = super.animateRemove(holder);
        removalsPending |= scheduled;
        return scheduled;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        boolean scheduled = super.animateMove(holder, fromX, fromY, toX, toY);
        movesPending |= scheduled;
        return scheduled;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        boolean scheduled = super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
        changesPending |= scheduled;
        return scheduled;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        View view = holder.itemView;
        view.setTranslationY(view.getHeight());
        view.setAlpha(0f);
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();
        long delay = 0;
        if (removalsPending || movesPending || changesPending) {
            delay = (removalsPending ? getRemoveDuration() : 0)
                    + Math.max(movesPending ? getMoveDuration() : 0,
                    changesPending ? getChangeDuration() : 0);
        }
        removalsPending = false;
        movesPending = false;
        changesPending = false;
        List<RecyclerView.ViewHolder> adds = new ArrayList<>(pendingAdds);
        pendingAdds.clear();
        for (RecyclerView.ViewHolder holder : adds) {
            slideIn(holder, delay);
        }
    }

    private void slideIn(final RecyclerView.ViewHolder holder, long delay) {
        final View view = holder.itemView;
        final ViewPropertyAnimator animation = view.animate();
        runningAdds.add(holder);
        animation.translationY(0f).alpha(1f)
                .setDuration(getAddDuration())
                .setStartDelay(delay)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        dispatchAddStarting(holder);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        view.setTranslationY(0f);
                        view.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animation.setListener(null);
                        runningAdds.remove(holder);
                        dispatchAddFinished(holder);
                        if (!isRunning()) {
                            dispatchAnimationsFinished();
                        }
                    }
                }).start();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        if (pendingAdds.remove(holder)) {
            holder.itemView.setTranslationY(0f);
            holder.itemView.setAlpha(1f);
            dispatchAddFinished(holder);
        }
        // Cancelling the view's animation also ends a running slide (its listener reports it).
        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : pendingAdds) {
            holder.itemView.setTranslationY(0f);
            holder.itemView.setAlpha(1f);
            dispatchAddFinished(holder);
        }
        pendingAdds.clear();
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningAdds)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !pendingAdds.isEmpty() || !runningAdds.isEmpty() || super.isRunning();
    }
}
