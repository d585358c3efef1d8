/*
 * A button that switches between three looks: a full-width accent button with its original text, a
 * progress indicator, and a small round check icon. The text captured at construction feeds every
 * default morph. The default and success parameter sets are built on first use and then reused.
 * Each state change also sets whether the button can be pressed.
 */
package co.welnevo.nelson.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;

import co.welnevo.nelson.R;

import com.dd.morphingbutton.MorphingButton;
import com.dd.morphingbutton.impl.IndeterminateProgressButton;

/**
 * An button that can morph to different states smoothly
 */
public class MorphInteterminateButton extends IndeterminateProgressButton {

    private String originalText;

    private MorphingButton.Params defaultMorph;
    private MorphingButton.Params successMorph;

    public MorphInteterminateButton(Context context) {
        super(context);

        initialize();
    }

    public MorphInteterminateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public MorphInteterminateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    private void initialize() {
        // Captured once, so the default morph keeps restoring this text whatever the button shows
        // in between.
        originalText = getText().toString();

        // Post the initial morph so it runs after construction
        post(new Runnable() {
            @Override
            public void run() {
                // A zero duration makes this first morph snap to the default look without
                // animating.
                MorphInteterminateButton.this.morph(createMorph(0));
            }
        });
    }

    public void morphToDefault() {
        morph(getDefaultMorph());
        // Re-enabled here because showProgress and morphToSuccess both disable the button.
        setEnabled(true);
    }

    public void morphToSuccess(Runnable endAction) {
        morph(getSuccessMorph());
        setEnabled(false);

        if (null != endAction) {
            // The 900 ms delay lets the 300 ms success morph finish and the check stay visible
            // briefly before endAction runs.
            postDelayed(endAction, 900);
        }
    }

    public void showProgress() {
        int size = getResources().getDimensionPixelOffset(R.dimen.progress_indicator_size);

        // Passes the same progress_indicator_size for each size argument, with a 300 ms
        // transition. The button is then disabled, and only morphToDefault turns it back on.
        morphToProgress(
                ContextCompat.getColor(getContext(), R.color.colorAccent),
                size,
                size,
                size,
                300,
                ContextCompat.getColor(getContext(), R.color.colorPrimary));

        setEnabled(false);
    }

    private MorphingButton.Params getDefaultMorph() {
        // Built lazily and kept, so later calls reuse the same 300 ms parameter set.
        if (null == defaultMorph) {
            defaultMorph = createMorph(300);
        }
        return defaultMorph;
    }

    private MorphingButton.Params createMorph(int duration) {
        return MorphingButton.Params.create()
                .duration(duration)
                .cornerRadius(getResources().getDimensionPixelSize(R.dimen.mb_corner_radius_2))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                .color(ContextCompat.getColor(getContext(), R.color.colorAccent))
                .colorPressed(ContextCompat.getColor(getContext(), R.color.colorAccentSemiTransparent))
                .text(originalText);
    }

    private MorphingButton.Params getSuccessMorph() {
        if (null == successMorph) {
            int size = getResources().getDimensionPixelOffset(R.dimen.progress_indicator_size);

            successMorph = MorphingButton.Params.create()
                    .duration(300)
                    .cornerRadius(size)
                    .width(size)
                    .height(size)
                    .color(ContextCompat.getColor(getContext(), R.color.colorAccent))
                    .colorPressed(ContextCompat.getColor(getContext(), R.color.colorAccentSemiTransparent))
                    .icon(R.drawable.ic_check_white_24dp);
        }
        return successMorph;
    }
}
