package co.welnevo.nelson.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class UnsentMessageStore {

    private static final String KEY_PREFIX = UnsentMessageStore.class.getName() + ".UNSENT.";
    private static UnsentMessageStore instance;

    private SharedPreferences prefs;

    /**
     * The first caller's context opens the preferences; contexts passed to later calls are
     * ignored.
     */
    public static UnsentMessageStore getInstance(Context context) {
        if (instance == null) {
            instance = new UnsentMessageStore(context);
        }
        return instance;
    }

    private UnsentMessageStore(Context context) {
        prefs = context.getSharedPreferences("unsent_messages", Context.MODE_PRIVATE);
    }

    public String getMessage(String convoId, String messageId) {
        String result = null;

        // A null conversation id or message id returns null without reading preferences.
        if (convoId != null && messageId != null) {
            result = prefs.getString(buildKey(convoId, messageId), null);
        }

        return result;
    }

    private String buildKey(String convoId, String messageId) {
        // Example: convo "c1" and message "m2" give
        // "co.welnevo.nelson.util2.UnsentMessageStore.UNSENT.c1.m2".
        return KEY_PREFIX + convoId + "." + messageId;
    }

    public void clear() {
        // Removes every entry in "unsent_messages", not only keys with this prefix.
        prefs.edit()
                .clear()
                .apply();
    }
}
