package co.welnevo.nelson.util;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.widget.MentionSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to handle parsing and formatting of user "mentions" within text, represented internally as
 * tags of the following form:<br/>
 * {@code <@objectId|fullName>}<br/>
 * <br/>
 * These are converted into a special Unicode character which is then styled accordingly in the UI.
 */
public class MentionUtils {

    /**
     * The replacement is one marker char plus a space, so its length is 2. Spans cover only the
     * marker.
     */
    private static final String MENTION_REPLACEMENT = Character.valueOf('\u03E8').toString() + " ";
    private static final int MENTION_REPLACEMENT_LENGTH = MENTION_REPLACEMENT.length();
    /**
     * Group 1 (id) may be empty. Group 2 (name) allows only word chars and whitespace, so names
     * with punctuation stay as raw text.
     */
    private static final Pattern MENTION_PATTERN = Pattern.compile("<@(\\w*)\\|([\\w\\s]+)>");

    /**
     * Returns styled text with mention tags converted into a single Unicode character,
     * followed by a space. Additionally attaches a styling and MentionSpan to the inserted
     * character.
     */
    public static SpannableStringBuilder parseMentions(String text) {
        SpannableStringBuilder result;
        // Null or empty input gives an empty builder.
        if (text != null && text.length() > 0) {
            result = new SpannableStringBuilder(text);
            Matcher matcher = MENTION_PATTERN.matcher(text);
            // Matcher positions refer to the original text, while the result shrinks with each
            // replacement. For example, "<@ab|Jo>" is 8 chars and becomes 2, so later matches move
            // left by 6.
            int offset = 0;
            while (matcher.find()) {
                String id = matcher.group(1);
                String name = matcher.group(2);
                int start = matcher.start() - offset;
                int end = matcher.end() - offset;
                int length = end - start - MENTION_REPLACEMENT_LENGTH;
                result.replace(start, end, MENTION_REPLACEMENT);
                // EXCLUSIVE_EXCLUSIVE keeps text typed next to the marker from taking on the bold
                // style or the mention.
                result.setSpan(new StyleSpan(Typeface.BOLD), start, start + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new MentionSpan(name, id), start, start + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                offset += length;
            }
        } else {
            result = new SpannableStringBuilder();
        }
        return result;
    }

    /**
     * Returns a String representation of a spannable where MentionSpans have been replaced with
     * their equivalent mention tags of the form {@code <@objectId|fullName>}
     */
    public static String toPlainText(Spannable spannable) {
        int length = spannable.length();
        StringBuilder builder = new StringBuilder(length);
        for (int i=0; i<length; i++) {
            char next = spannable.charAt(i);
            if (next == MENTION_REPLACEMENT.charAt(0)) {
                // Only replace the char if it has a MentionSpan attached
                MentionSpan span = getMentionSpan(spannable, i);
                if (span != null) {
                    // The tag replaces only the marker. The space after it is copied as ordinary
                    // text.
                    builder.append(span.toTagString());
                    continue;
                }
            }
            builder.append(next);
        }
        return builder.toString();
    }

    /**
     * Inserts a mention in an editable stream, representing a person, by finding the most recent @
     * char and replacing the text from that point with the mention character followed by a space
     */
    public static void insertMention(Editable editable, Person person) {
        // Scans back from the end for '@'. Non-alphanumerics before the first letter or digit are
        // skipped. After that, the first non-alphanumeric stops the scan without a match. For
        // example, "hi @jo" finds index 3, but "@ jo" finds nothing.
        boolean seenAlphaNum = false;
        int startPos = -1;
        for (int pos = editable.length() - 1; pos >= 0; pos--) {
            char next = editable.charAt(pos);
            if (next == '@') {
                startPos = pos;
                break;
            } else if (Character.isLetterOrDigit(next)) {
                seenAlphaNum = true;
            } else if (seenAlphaNum) {
                break;
            }
        }

        // If a '@' char was found then replace the text from the '@' char with the Unicode
        // character that represents the mention replacement and insert styling/MentionSpan
        if (startPos >= 0) {
            // Everything from '@' to the end is replaced. For example, "hi @jo" becomes "hi " plus
            // the marker and a space.
            editable.delete(startPos, editable.length());
            // This is the same char as MENTION_REPLACEMENT, which toPlainText looks for.
            editable.append('\u03E8');
            editable.append(' ');
            editable.setSpan(new StyleSpan(Typeface.BOLD), startPos, startPos + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            editable.setSpan(new MentionSpan(person.getFullName(), person.getObjectId()), startPos,
                    startPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static MentionSpan getMentionSpan(Spannable spannable, int pos) {
        MentionSpan result = null;
        // If several MentionSpans cover the position, the first one returned is used.
        MentionSpan[] spans = spannable.getSpans(pos, pos + 1, MentionSpan.class);
        if (spans != null && spans.length > 0) {
            result = spans[0];
        }
        return result;
    }
}
