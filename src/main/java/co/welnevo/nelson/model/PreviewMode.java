/*
 * Profile preview settings; toString gives the string form "muted", "noPreview", "showPreview" or
 * "unknown".
 */
package co.welnevo.nelson.model;

public enum PreviewMode {
  MUTE, NO_PREVIEW, PREVIEW, UNKNOWN;

  @Override public String toString() {
    String result;
    switch (this) {
      case MUTE:
        result = "muted";
        break;
      case NO_PREVIEW:
        result = "noPreview";
        break;
      case PREVIEW:
        result = "showPreview";
        break;
      default:
        result = "unknown";
        break;
    }
    return result;
  }
}
