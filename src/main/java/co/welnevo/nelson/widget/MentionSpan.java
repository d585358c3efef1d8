/*
 * Replaces a range of text with "@" plus the user's name, measuring and drawing that label instead
 * of the underlying characters. toTagString gives the same mention in a tagged form carrying the
 * user id and name.
 */
package co.welnevo.nelson.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * A {@link ReplacementSpan} that represents a user mention
 */
public class MentionSpan extends ReplacementSpan {

    private final String displayText;

    private final String name;
    private final String userId;

    public MentionSpan(String name, String userId) {
        this.name = name;
        this.displayText = "@" + name;
        this.userId = userId;
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // Rounds the measured float width to whole pixels. The span's start and end are ignored,
        // so the width depends only on the label.
        return Math.round(measureWidth(paint, charSequence, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        CharSequence text = getDisplayText();
        canvas.drawText(text, 0, text.length(), x, y, paint);
    }

    private float measureWidth(Paint paint, CharSequence charSequence, int start, int end) {
        CharSequence text = getDisplayText();
        return paint.measureText(text, 0, text.length());
    }

    private CharSequence getDisplayText() {
        return displayText;
    }

    public CharSequence toTagString() {
        // A name "x" and user id "42" give "<@42|x>".
        return String.format("<@%s|%s>", userId, name);
    }
}
