/*
 * Draws a round shutter button and turns one touch gesture into either a photo or a time-limited
 * video recording, reported through RecordListener. onTouchEvent drives a small state machine over
 * recording, limitReached, progress and videoMillis. onDraw renders that state as an inner filled
 * circle that grows during the first second of a press and an outer arc that grows with recording
 * time. onSizeChanged sets the bounds rectangles that drawing uses, and setListener must be called
 * before the first touch because the listener is invoked directly.
 */
package co.welnevo.nelson.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import co.welnevo.nelson.R;

import java.util.concurrent.TimeUnit;

public class CameraButton extends View {

    /**
     * A press held at least this long starts recording; a shorter press ends as a photo.
     */
    private static final long LONG_PRESS_MILLIS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Recording is stopped automatically once it reaches this length.
     */
    private static final long MAX_VIDEO_MILLIS = TimeUnit.SECONDS.toMillis(12);

    private Paint backgroundPaint;
    private Paint fillPaint;
    private Paint progressPaint;

    private RectF arcBounds;
    private RectF circleBounds;

    /**
     * recording is true between onRecordStart and onRecordStop; limitReached is set by the
     * automatic stop and blocks further moves and the photo until the next ACTION_DOWN.
     */
    private boolean recording, limitReached;
    /**
     * Fraction 0..1 of LONG_PRESS_MILLIS held so far; scales the radius of the inner filled
     * circle.
     */
    private float progress;
    /**
     * Elapsed recording time; 0 means no recording and hides the outer arc.
     */
    private long videoMillis;
    /**
     * Taken from System.currentTimeMillis, the same clock that later moves subtract it from.
     */
    private long recordStartMillis;

    private RecordListener listener;

    //Gap between the outer progress ring and the inner circle
    private int strokeWidth, strokeInset;

    public CameraButton(Context context) {
        super(context);
        init(context);
    }

    public CameraButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CameraButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        circleBounds = new RectF(0, 0, 0, 0);
        arcBounds = new RectF(0, 0, 0, 0);

        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.progress_stroke);
        // The inset equals the stroke width, so the inner circle sits one stroke width inside the
        // ring.
        strokeInset = strokeWidth;

        backgroundPaint = new Paint();
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.light_gray_background));
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        fillPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);

        // Layout editor preview: shows a half-grown press circle and an 11 s arc, 11/12 of the
        // ring, without touch input.
        if (isInEditMode()) {
            videoMillis = TimeUnit.SECONDS.toMillis(11);
            progress = 0.5f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float videoProgress = getVideoProgress();
        canvas.drawOval(circleBounds, backgroundPaint);
        // -1 is the value getVideoProgress returns when nothing is recorded. The arc starts at 270
        // degrees, the top, and sweeps clockwise; 6 s of 12 sweeps 180 degrees.
        if (videoProgress != -1f) {
            canvas.drawArc(arcBounds, 270f, 360f * videoProgress, false, progressPaint);
        }
        if (progress > 0f) {
            // Radius is half the inner circle's width times progress: 500 ms into a press progress
            // is 0.5, so the fill reaches half the radius.
            canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(),
                    circleBounds.width() / 2f * progress, fillPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A stroke is centred on its path, so the arc rectangle is inset by half the stroke to
        // keep the whole ring inside the view.
        int halfStrokeWidth = strokeWidth / 2;
        arcBounds.set(halfStrokeWidth,
                halfStrokeWidth,
                w - halfStrokeWidth,
                h - halfStrokeWidth);
        // Example: strokeWidth 8 px on a 100 px view gives arc bounds 4..96 and circle bounds
        // 16..84.
        int offset = strokeWidth + strokeInset;
        circleBounds.set(offset, offset, w - offset, h - offset);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Event time and down time share one clock, so their difference is how long the finger has
        // been down.
        long time = event.getEventTime();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new press clears the previous automatic stop.
                limitReached = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!limitReached) {
                    if (!recording) {
                        // Only ACTION_MOVE advances the press, so recording starts on the first
                        // move at or past one second, not at the one-second mark itself.
                        long delta = time - event.getDownTime();
                        if (delta >= LONG_PRESS_MILLIS) {
                            recording = true;
                            progress = 0f;
                            recordStartMillis = System.currentTimeMillis();
                            listener.onRecordStart();

                        } else {
                            // Example: 400 ms into the press progress is 0.4.
                            progress = (float) delta / (float) LONG_PRESS_MILLIS;
                        }
                    } else {
                        videoMillis = System.currentTimeMillis() - recordStartMillis;
                        // Automatic stop at 12 s: state is reset here, and limitReached keeps the
                        // coming ACTION_UP from taking a photo.
                        if (videoMillis >= MAX_VIDEO_MILLIS) {
                            listener.onRecordStop();
                            recording = false;
                            limitReached = true;
                            progress = 0f;
                            videoMillis = 0;
                        }
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel (a parent took the gesture) ends a recording as a release does, but
                // takes no photo.
                if (recording) {
                    listener.onRecordStop();
                    recording = false;
                } else if (!limitReached && event.getAction() == MotionEvent.ACTION_UP) {
                    // Not after the automatic stop, where the camera is still unlocked.
                    listener.onTakePhoto();
                }
                // Cleared in every case so the next press starts from an empty circle and no arc.
                progress = 0f;
                videoMillis = 0;
                invalidate();
                break;
        }
        // Consumes every event, including ACTION_DOWN, so the view keeps receiving the moves and
        // the release of the gesture.
        return true;
    }

    private float getVideoProgress() {
        // Example: 3000 ms recorded gives 0.25, a quarter of the ring.
        return videoMillis > 0 ? (float) videoMillis / (float) MAX_VIDEO_MILLIS : -1f;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public interface RecordListener {
        void onTakePhoto();
        void onRecordStart();
        void onRecordStop();
    }
}
