package co.welnevo.nelson.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FfmpegPrefs {

    private SharedPreferences prefs;

    public FfmpegPrefs(Context context) {
        // Default preferences come from the application context, so any Context passed in opens
        // the same file.
        context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setFfmpegLoaded(boolean loaded) {
        // apply() writes to disk asynchronously.
        prefs.edit()
                .putBoolean("pref.ffmpeg.loaded", loaded)
                .apply();
    }
}
