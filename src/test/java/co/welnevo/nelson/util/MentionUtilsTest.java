/*
 * Round-trips a mention through MentionUtils. insertMention turns a typed "@name" in a composer
 * into a mention, and toPlainText writes that mention out as a <@id|name> tag. parseMentions turns
 * the tag back into a marker that a span draws. The second test covers cases that stay plain text.
 */
package co.welnevo.nelson.util;

import android.app.Application;
import android.text.SpannableStringBuilder;

import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The composer's mentions: a picked member replaces the typed "@name", and the text sent carries
 * the tag that parseMentions turns back into the marker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MentionUtilsTest {

    /**
     * Full and first name both return the given name, so the tag reads the same whichever one it
     * uses; the urls and preview mode are null, and compareTo always returns 0.
     */
    private static Person person(final String id, final String name) {
        return new Person() {
            public String getObjectId() { return id; }
            public String getFullName() { return name; }
            public String getFirstName() { return name; }
            public String getLastName() { return ""; }
            public String getProfileLargeUrl() { return null; }
            public String getProfileThumbnailUrl() { return null; }
            public PreviewMode getPreviewMode() { return null; }
            public int compareTo(Person o) { return 0; }
        };
    }

    @Test
    public void insertedMentionIsSentAsTagAndParsedBack() {
        SpannableStringBuilder composer = new SpannableStringBuilder("hi @jo");
        // The typed "@jo" at the end is replaced by the mention and a trailing space, so the
        // appended "see you" needs no leading space.
        MentionUtils.insertMention(composer, person("u1", "Jo Smith"));
        composer.append("see you");

        String sent = MentionUtils.toPlainText(composer);
        assertEquals("hi <@u1|Jo Smith> see you", sent);

        SpannableStringBuilder shown = MentionUtils.parseMentions(sent);
        // The tag becomes the marker and a space, drawn as "@Jo Smith" by its span.
        assertEquals("hi \u03E8  see you", shown.toString());
        assertEquals("hi <@u1|Jo Smith>  see you", MentionUtils.toPlainText(shown));
    }

    @Test
    public void atSignAfterWordBreakIsNotAMention() {
        SpannableStringBuilder composer = new SpannableStringBuilder("mail @ jo");
        // The "@" is followed by a space, so there is no typed name to replace and the text comes
        // out unchanged.
        MentionUtils.insertMention(composer, person("u1", "Jo"));
        assertEquals("mail @ jo", MentionUtils.toPlainText(composer));
        // Punctuation in a name keeps the tag as raw text.
        assertEquals("<@u1|Jo-Ann>", MentionUtils.parseMentions("<@u1|Jo-Ann>").toString());
    }
}
