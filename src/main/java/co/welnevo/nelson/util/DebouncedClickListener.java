package co.welnevo.nelson.util;

import android.view.View;

// Reports a tap when the view is released within 150 ms of being pressed
public abstract class DebouncedClickListener implements com.jawnnypoo.physicslayout.Physics.OnFlingListener {

    /**
     * Starting at 0 means an onReleased call with no earlier onGrabbed never reports a tap.
     */
    private long lastPressTime = 0;

    @Override
    public void onGrabbed(View view) {
        lastPressTime = System.currentTimeMillis();
    }

    @Override
    public void onReleased(View view) {
        // Strictly under 150 ms. A gap of exactly 150 ms is not a tap.
        if (System.currentTimeMillis() - lastPressTime < 150) {
            onTap(view);
        }
    }

    public abstract void onTap(View view);
}
