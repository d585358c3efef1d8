package co.welnevo.nelson.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugChecker {

    private static boolean debuggable = false;
    private static boolean checked = false;

    /**
     * Helper for checking if an app is debuggable or not
     *
     * @return true if the app is debuggable, for example in debug mode
     */
    public static boolean isDebuggable(Context context) {
        // The result is cached in static fields after the first call that gets ApplicationInfo.
        if (checked) {
            // this call was already performed
            return debuggable;
        }
        // A null context, or null ApplicationInfo, returns false without caching, so a later call
        // with a usable context retries.
        if (context == null) {
            // context invalid ;)
            return debuggable;
        }
        ApplicationInfo info = context.getApplicationInfo();
        if (info != null) {
            checked = true;
            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            } else {
                debuggable = false;
            }
        }
        return debuggable;
    }
}
