package co.welnevo.nelson.util2;

import android.graphics.Typeface;

public class FontProvider {

    /**
     * Ids 0 to 3 pick a named face from FontCache; any other id returns Typeface.DEFAULT.
     */
    public static Typeface getTypeface(int id) {
        Typeface result = Typeface.DEFAULT;
        if (id == 0) {
            result = FontCache.getInstance()
                    .getTypeface("FjallaOne-Regular");
        } else if (id == 1) {
            result = FontCache.getInstance()
                    .getTypeface("Montserrat-Regular");
        } else if (id == 2) {
            result = FontCache.getInstance()
                    .getTypeface("Montserrat-Light");
        } else if (id == 3) {
            result = FontCache.getInstance()
                    .getTypeface("Montserrat-Bold");
        }

        return result;
    }
}
