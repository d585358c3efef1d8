/*
 * Holds one GIF rendition's id, URL and pixel size, parsed from a JSON search entry.
 */
package co.welnevo.nelson.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Gif {
  private final String gifId;
  private final String url;
  private final int width;
  private final int height;

  public Gif(final String id, final String url, final int width, final int height) {
    this.gifId = id;
    this.url = url;
    this.width = width;
    this.height = height;
  }

  public String getUrl() {
    return url;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public static Gif fromJson(final JSONObject entry) throws JSONException {
    final String gifId = entry.getString("id");
    // Reads only the "fixed_height" rendition under "images". A missing key or field throws
    // JSONException and no Gif is returned.
    final JSONObject size = entry.getJSONObject("images").getJSONObject("fixed_height");
    final String url = size.getString("url");
    final int width = size.getInt("width");
    final int height = size.getInt("height");
    return new Gif(gifId, url, width, height);
  }
}
