/*
 * Lazily loads typefaces from the app's assets and keeps each one in a per-name map for reuse.
 */
package co.welnevo.nelson.util2;

import android.content.Context;
import android.graphics.Typeface;

import co.welnevo.nelson.NelsonApp;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Loads each named font from assets/fonts/<name>.ttf once and keeps it for later calls.
 */
public class FontCache {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static FontCache instance;

    private final Map<String, Typeface> typefaces = new HashMap<>();

    public static FontCache getInstance() {
        if (instance == null) {
            instance = new FontCache();
        }
        return instance;
    }

    /**
     * Returns null when the application context is not set yet or the font cannot be loaded.
     */
    public Typeface getTypeface(String name) {
        Typeface result = typefaces.get(name);
        // Only successful loads are stored, so a missing context or a failed load is tried again
        // on the next call; getTypeface("bold") reads fonts/bold.ttf.
        if (result == null) {
            Context context = NelsonApp.getAppContext();
            if (context != null) {
                try {
                    result = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
                    typefaces.put(name, result);
                } catch (RuntimeException e) {
                    Timber.e(e, "Font %s not loaded", name);
                }
            }
        }
        return result;
    }
}
