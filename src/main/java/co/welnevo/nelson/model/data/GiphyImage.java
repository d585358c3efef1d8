/*
 * Wraps an emoji from the emoji-java library as its own subclass. It copies the description,
 * Fitzpatrick support, aliases, tags and the bytes of the Unicode text into the parent
 * constructor. getEmoji returns that Unicode text, which sorting uses in descending order.
 */
package co.welnevo.nelson.model.data;

public class GiphyImage extends com.vdurmont.emoji.Emoji implements Comparable<GiphyImage> {

    public GiphyImage(com.vdurmont.emoji.Emoji image) {
        super(image.getDescription(), image.supportsFitzpatrick(), image.getAliases(), image.getTags(), image.getUnicode().getBytes());
    }

    public String getEmoji() {
        return getUnicode();
    }

    @Override
    public int compareTo(GiphyImage giphyImage) {
        return compareByEmoji(giphyImage);
    }

    /**
     * Compares that to this, so sorting puts emojis in descending order.
     */
    public int compareByEmoji(GiphyImage that) {
        return that.getEmoji().compareTo(this.getEmoji());
    }
}
