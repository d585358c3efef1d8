/*
 * A FrameLayout that paints finger strokes in its own onDraw and hosts overlay views as children,
 * which are drawn after onDraw and so always sit above the strokes. onTouchEvent grows the shared
 * strokes list. Each overlay gets an OverlayTouchListener that can drag it, and both overlay
 * touches and text-input focus end in notifyFocus. getBitmap and getOverlayBitmap render the same
 * layers into a new bitmap, with or without the background.
 */
package co.welnevo.nelson.widget.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Finger drawing with overlays on top. The drawing layer holds the strokes, each in the colour that
 * was current when it was drawn; the overlays (emoji, captions, text inputs) are child views placed
 * in the centre, which a finger can drag when they were added as draggable. Touching an overlay
 * gives this view the focus and calls the DrawFocusListener.
 */
public class DrawCoordinatorView extends FrameLayout {

    /**
     * Told when an overlay or a text input takes the focus.
     */
    public interface DrawFocusListener {
        void onOverlayFocused();
    }

    /**
     * Kept in drawing order; undo removes from the end, so the newest stroke goes first.
     */
    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Six density-independent pixels converted to screen pixels and fixed at construction: at
     * density 2.0 strokes are 12 px wide.
     */
    private final float strokeWidth;
    private Stroke currentStroke;
    /**
     * Read only at ACTION_DOWN, so changing it never recolours strokes already drawn or the one in
     * progress.
     */
    private int color = Color.BLACK;
    private boolean drawingEnabled = true;
    private DrawFocusListener focusListener;

    public DrawCoordinatorView(Context context) {
        this(context, null);
    }

    public DrawCoordinatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawCoordinatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = 6 * getResources().getDisplayMetrics().density;
        // FrameLayout skips onDraw by default; without this the strokes would never be painted.
        setWillNotDraw(false);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        this.drawingEnabled = drawingEnabled;
    }

    public void setFocusListener(DrawFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    /**
     * Removes all strokes and overlays.
     */
    public void clear() {
        strokes.clear();
        // Dropping the stroke in progress turns the rest of that gesture's moves into no-ops,
        // instead of drawing into a path no longer in the list.
        currentStroke = null;
        removeAllViews();
        invalidate();
    }

    /**
     * Removes the last stroke.
     */
    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void addOverlay(View view) {
        addOverlay(view, true);
    }

    /**
     * Adds view in the centre, above the strokes; a draggable overlay follows the finger.
     */
    public void addOverlay(View view, boolean draggable) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        view.setOnTouchListener(new OverlayTouchListener(draggable));
    }

    /**
     * Adds an editable text overlay; with focus set it takes the focus at once. Its focus calls the
     * DrawFocusListener.
     */
    public void addTextInput(EditText input, boolean focus) {
        // An input that already has a parent is only rewired and not added again, since addView
        // rejects a view that has a parent.
        if (input.getParent() == null) {
            addOverlay(input, true);
        }
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    notifyFocus();
                }
            }
        });
        if (focus) {
            input.requestFocus();
        }
    }

    /**
     * The strokes and overlays over this view's background.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = createBitmap();
        Canvas canvas = new Canvas(bitmap);
        // With no background the export would be transparent behind the strokes, so white is
        // filled first.
        if (getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        draw(canvas);
        return bitmap;
    }

    /**
     * The strokes and overlays alone, on a transparent bitmap of this view's size.
     */
    public Bitmap getOverlayBitmap() {
        Bitmap bitmap = createBitmap();
        Canvas canvas = new Canvas(bitmap);
        drawStrokes(canvas);
        // dispatchDraw draws only the children and skips the background that draw would paint.
        dispatchDraw(canvas);
        return bitmap;
    }

    private Bitmap createBitmap() {
        // Bitmap.createBitmap throws on a zero size, so a view not yet laid out yields a 1 x 1
        // bitmap.
        return Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With drawing turned off, a stroke already under way still gets its moves and its end;
        // only new strokes are refused, and returning false lets the touch go elsewhere.
        if (!drawingEnabled && currentStroke == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke(color, strokeWidth);
                currentStroke.path.moveTo(x, y);
                // A dot for a tap without a move.
                currentStroke.path.lineTo(x + 0.1f, y);
                // Added at once, so the stroke shows while it is being drawn and undo can remove
                // it even mid-gesture.
                strokes.add(currentStroke);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    currentStroke.path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentStroke = null;
                break;
        }
        // Returning true for ACTION_DOWN is what makes the framework send the rest of the gesture
        // here.
        invalidate();
        return true;
    }

    /**
     * Takes the focus anew on every overlay touch, so that an OnFocusChangeListener set on this
     * view hears each one, then calls the DrawFocusListener.
     */
    private void takeFocus() {
        // requestFocus on a view that already has the focus changes nothing and fires no focus
        // change, so the focus is cleared first.
        if (isFocused()) {
            clearFocus();
        }
        // In touch mode a view only takes the focus through requestFocus when it is focusable in
        // touch mode.
        setFocusableInTouchMode(true);
        requestFocus();
        notifyFocus();
    }

    private void notifyFocus() {
        if (focusListener != null) {
            focusListener.onOverlayFocused();
        }
    }

    /**
     * Focus on a touched overlay, and dragging when the overlay allows it.
     */
    private class OverlayTouchListener implements OnTouchListener {
        private final boolean draggable;
        private float lastX;
        private float lastY;

        OverlayTouchListener(boolean draggable) {
            this.draggable = draggable;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    // A text input takes the focus itself, and its focus listener from
                    // addTextInput calls notifyFocus, so the touch is not reported twice.
                    if (!(v instanceof EditText)) {
                        takeFocus();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (draggable) {
                        // Raw screen coordinates are used because event.getX is relative to the
                        // view, which moves as it is dragged; a finger going from raw x 100 to 112
                        // shifts the overlay by 12.
                        v.setTranslationX(v.getTranslationX() + event.getRawX() - lastX);
                        v.setTranslationY(v.getTranslationY() + event.getRawY() - lastY);
                    }
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;
            }
            // A text input still gets its touches, to place the cursor and take the focus.
            return !(v instanceof EditText);
        }
    }

    /**
     * One finger stroke and the paint it was drawn with.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Stroke(int color, float width) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
    }
}
