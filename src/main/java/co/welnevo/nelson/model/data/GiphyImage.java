package co.welnevo.nelson.model.data;

public class GiphyImage extends com.e.a.a_2 implements Comparable<GiphyImage> {

    public GiphyImage(com.e.a.a_2 image) {
        super(image.b(), image.c(), image.d(), image.e(), image.f().getBytes());
    }

    public String getUrl() {
        return f();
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
