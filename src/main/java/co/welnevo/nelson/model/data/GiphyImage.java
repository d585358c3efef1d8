package co.welnevo.nelson.model.data;

public class GiphyImage extends com.vdurmont.emoji.Emoji implements Comparable<GiphyImage> {

    public GiphyImage(com.vdurmont.emoji.Emoji image) {
        super(image.getDescription(), image.supportsFitzpatrick(), image.getAliases(), image.getTags(), image.getUnicode().getBytes());
    }

    public String getUrl() {
        return getUnicode();
    }

    @Override
    public int compareTo(GiphyImage giphyImage) {
        return compareByUrl(giphyImage);
    }

    /**
     * Compares that to this, so sorting puts urls in descending order.
     */
    public int compareByUrl(GiphyImage that) {
        return that.getUrl().compareTo(this.getUrl());
    }
}
