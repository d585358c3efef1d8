/*
 * Draws a pie wedge that grows clockwise from the top in step with a 0–100 progress value, with
 * the whole-number percentage printed in the centre. setProgress stores the value, rebuilds the
 * label and requests a redraw. onLayout sizes the wedge bounds to the view, and onDraw combines
 * the two. In the layout editor the view shows 75 so the preview has something to draw.
 */
package co.welnevo.nelson.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import co.welnevo.nelson.R;

import java.util.Locale;

/**
 * A view that shows a circle that is filled in based on the progress percentage value.
 *
 * The progress is set by calling setProgress(progress), where progress is a float number
 * 0-100 (inclusive), which will set the fill amount, and the percentage label.
 */
public class ProgressCircleView extends View {

    private final Paint arcPaint;
    private final Paint fillPaint;
    private final RectF arcBounds;
    private final Paint labelPaint;

    private long startTime;

    private float progress;
    private char[] labelChars;

    public ProgressCircleView(Context context) {
        this(context, null);
    }

    public ProgressCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.BLACK);

        arcBounds = new RectF(0, 0, 0, 0);

        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(48);

        if (isInEditMode()) {
            setProgress(75.0f);
        } else {
            setProgress(0.0f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The bounds are in the view's own coordinates, so the wedge fills the view and turns
        // elliptical if the view isn't square.
        arcBounds.set(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float spin = (System.currentTimeMillis() - startTime)/500f;

        // Progress 25 gives a 90-degree sweep. Starting at 270 degrees, straight up, the wedge
        // covers the top-right quarter.
        float angle = 360 * (progress/100f);

        int x = canvas.getWidth() / 2;
        // Ascent is negative, so subtracting half of descent plus ascent centres the text on the
        // midline instead of sitting its baseline there.
        int y = (int) ((canvas.getHeight() / 2) - ((labelPaint.descent() + labelPaint.ascent()) / 2));

        canvas.drawArc(arcBounds, 270f, angle, true, arcPaint);
        canvas.drawText(labelChars, 0, labelChars.length, x, y, labelPaint);
    }

    public void setProgress(float progress) {
        this.progress = progress;

        // The cast truncates, so 99.9 shows "99%". "%%" prints a literal percent sign.
        labelChars = String.format(Locale.getDefault(), "%d%%", (long) progress).toCharArray();
        invalidate();
    }
}
