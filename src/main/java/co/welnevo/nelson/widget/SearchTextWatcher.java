package co.welnevo.nelson.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * This class provides a listener interface for parsing keywords from a text view
 */
public class SearchTextWatcher implements TextWatcher {

    private final SearchListener listener;
    private final boolean searchEnabled;

    public SearchTextWatcher(boolean searchEnabled, SearchListener listener) {
        this.searchEnabled = searchEnabled;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Search for a question at the end of the text view
        String currText = s.toString().trim();

        if (searchEnabled) {
            if (currText.length() > 0 && currText.charAt(currText.length() - 1) == '?') {
                listener.onQuery(currText);
            } else {
                // Fires on every change that does not end in '?', not only when a question is
                // removed.
                listener.onQueryCleared();
            }
        }

        // Search for a mention at the end of the text view
        String lastWord = currText.substring(currText.lastIndexOf(" ") + 1);
        // Mention detection runs even when search is disabled. A lone "@" counts as no mention.
        if (lastWord.length() > 1 && lastWord.charAt(0) == '@' && lastWord.charAt(1) != '\u03e8') {
            listener.onMention(lastWord);
        } else {
            listener.onMentionCleared();
        }

        // Always called last, after the query and mention callbacks for the same change.
        listener.onTextUpdated();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * A callback interface for search events
     */
    public interface SearchListener {
        /**
         * Called when the query has been cleared
         */
        void onQueryCleared();

        /**
         * Called when the user has entered a valid question
         *
         * @param queryText the question
         */
        void onQuery(String queryText);

        /**
         * Called when the mention has been cleared
         */
        void onMentionCleared();

        /**
         * Called when a user has entered a mention
         *
         * @param mention the mention text
         */
        void onMention(String mention);

        /**
         * Called when the text in the view has changed
         */
        void onTextUpdated();
    }
}
