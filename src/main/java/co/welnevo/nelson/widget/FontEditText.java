/*
 * Editable text field that reads a font choice from the customFont attribute, set in XML or
 * through a style, and applies the typeface FontProvider returns for it in each constructor; when
 * none is returned the default typeface stays.
 */
package co.welnevo.nelson.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import co.welnevo.nelson.R;
import co.welnevo.nelson.util2.FontProvider;

public class FontEditText extends AppCompatEditText {

    public FontEditText(Context context) {
        super(context);
        this.applyFontAttributes(null, 0);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyFontAttributes(attrs, 0);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.applyFontAttributes(attrs, defStyleAttr);
    }

    private void applyFontAttributes(AttributeSet attributeSet, int defStyle) {
        // The code-only constructor passes null and 0, so no customFont is found and FontProvider
        // receives -1.
        TypedArray a = getContext().obtainStyledAttributes(attributeSet,
                R.styleable.FontEditText, defStyle, 0);
        // The styleable's only font attribute. -1 is the value when the attribute is absent.
        int font = a.getInt(R.styleable.FontEditText_customFont, -1);
        Typeface typeface = FontProvider.getTypeface(font);
        // Recycled as soon as the int is read, before the typeface is applied.
        a.recycle();

        // If FontProvider returns null, the field keeps the typeface it got from
        // AppCompatEditText's theme or style.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
