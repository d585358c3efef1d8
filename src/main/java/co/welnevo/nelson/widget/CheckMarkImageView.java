/*
 * Circular image view that overlays a check mark bitmap in its bottom-right corner while checked.
 * The mark comes from a resource or a bitmap, and setChecked redraws only when the state actually
 * changes.
 */
package co.welnevo.nelson.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

public class CheckMarkImageView extends CircleImageView {

  private boolean checked;
  private Bitmap checkMark;

  public CheckMarkImageView(Context context) {
    super(context);
  }

  public CheckMarkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckMarkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setCheckMarkRes(int res) {
    // Decodes once, at call time; the mark is later drawn at its decoded pixel size.
    checkMark = BitmapFactory.decodeResource(getResources(), res);
  }

  public void setCheckMarkBitmap(Bitmap bitmap) {
    checkMark = bitmap;
  }

  public void setChecked(boolean checked) {
    boolean redraw = this.checked != checked;
    this.checked = checked;
    if (redraw) {
      invalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (checked && checkMark != null) {
      // Right- and bottom-aligns the mark: a 24 px mark on a 96 px view is drawn at 72, 72.
      int shiftX = getWidth() - checkMark.getWidth();
      int shiftY = getHeight() - checkMark.getHeight();
      canvas.drawBitmap(checkMark, shiftX, shiftY, null);
    }
  }
}
