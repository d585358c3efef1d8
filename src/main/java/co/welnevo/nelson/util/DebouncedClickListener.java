package co.welnevo.nelson.util;

import android.view.View;

// Reports a tap when the view is released within 150 ms of being pressed
public abstract class DebouncedClickListener implements com.jawnnypoo.physicslayout.a_2.c_2 {

    /**
     * Starting at 0 means a c() call with no earlier b() never reports a tap.
     */
    private long lastPressTime = 0;

    @Override
    public void b(View view) {
        lastPressTime = System.currentTimeMillis();
    }

    @Override
    public void c(View view) {
        // Strictly under 150 ms. A gap of exactly 150 ms is not a tap.
        if (System.currentTimeMillis() - lastPressTime < 150) {
            onTap(view);
        }
    }

    public abstract void onTap(View view);
}
