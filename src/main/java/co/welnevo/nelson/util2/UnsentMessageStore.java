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

    /**
     * Saves the draft that getMessage returns for the same ids; a null or empty message removes
     * it. A null conversation id or message id saves nothing.
     */
    public void setMessage(String convoId, String messageId, String message) {
        if (convoId != null && messageId != null) {
            if (message == null || message.isEmpty()) {
                prefs.edit().remove(buildKey(convoId, messageId)).apply();
            } else {
                prefs.edit().putString(buildKey(convoId, messageId), message).apply();
            }
        }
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
