/*
 * Fills whatever canvas it draws on with the light_gray_background colour, then paints a
 * photo-library icon in the middle. The icon is decoded once, at construction.
 */
package co.welnevo.nelson.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import co.welnevo.nelson.R;

/**
 * A {@link Drawable} that acts as a placeholder image
 */
public class PhotoPlaceholderDrawable extends Drawable {

    private final Bitmap icon;
    private final Paint paint;
    private final int backgroundColor;

    public PhotoPlaceholderDrawable(Context context) {
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_photo_library);
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));

        backgroundColor = ContextCompat.getColor(context, R.color.light_gray_background);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // Integer centring: a 100-pixel-wide canvas and a 24-pixel icon give x = 38. If the icon
        // is larger than the canvas, the offset goes negative and the icon is cropped evenly on
        // both sides.
        int x = (w - icon.getWidth()) / 2;
        int y = (h - icon.getHeight()) / 2;

        canvas.drawBitmap(icon, x, y, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as opaque because drawColor covers every pixel before the icon is drawn.
        return PixelFormat.OPAQUE;
    }
}
