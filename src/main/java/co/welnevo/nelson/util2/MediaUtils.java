package co.welnevo.nelson.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {

    /**
     * Tag for the logger.
     */
    private static final String TAG = MediaUtils.class.getSimpleName();

    /**
     * Hides the onscreen keyboard in the regular Android way.
     *
     * @param activity Instance of an active activity.
     */
    public static void hideKeyboard(Activity activity) {
        // A null activity does nothing.
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            View view = activity.getCurrentFocus();
            // With nothing focused, a new View stands in so there is still a view to take a window
            // token from.
            if (view == null) {
                view = new View(activity);
            }
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the onscreen keyboard in the regular Android way.
     *
     * @param currentView Instance of the current view
     */
    public static void hideKeyboard(View currentView) {
        if (currentView != null) {
            InputMethodManager inputManager = (InputMethodManager) currentView.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    /**
     * Saves a bitmap to a temporary location and returns its uri; throws FileNotFoundException
     * when no temporary file could be made.
     */
    public static Uri saveBitmapToUri(Bitmap bitmap) throws IOException {
        // Compresses to PNG, which keeps the transparency of an overlay, into a new file in the
        // album directory and returns a file Uri for it.
        Uri result;

        File imageFile = createTempImageFile(".png");
        if (imageFile == null) {
            throw new FileNotFoundException("Unable to create temporary file");
        }
        FileOutputStream outputStream = new FileOutputStream(imageFile);
        bitmap.compress(Bitmap.CompressFormat.PNG, 95, outputStream);
        outputStream.flush();
        outputStream.close();
        result = Uri.fromFile(imageFile);

        return result;
    }

    /**
     * Creates "media_<random><extension>" in the album directory; on IOException it logs and
     * returns null.
     */
    public static File createTempImageFile(String extension) {
        File result = null;

        File storageDir = getAlbumDir();
        try {
            result = File.createTempFile(
                    "media_",  /* prefix */
                    extension,         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns Pictures/Nelson on shared external storage; mkdir results are not checked, so the
     * File is returned whether or not creation worked.
     */
    public static File getAlbumDir() {
        File result;

        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // The parent is made first because mkdir creates only one directory level.
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File outputDir = new File(storageDir, "Nelson");
        if (!outputDir.exists()) {
            outputDir.mkdir();
        }
        result = outputDir;

        return result;
    }

    /**
     * Decodes uri so the longer side is at most maxDimension: a bounds-only pass, a power-of-two
     * subsampled decode, then an exact resize. Returns null when bounds can't be read or the uri
     * is not found.
     */
    public static Bitmap decodeScaledBitmap(
            Context context,
            Uri uri,
            int maxDimension) {

        Bitmap result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                // This pass only fills outWidth and outHeight; no pixels are allocated.
                options.inJustDecodeBounds = true;
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // -1 means the stream could not be decoded as an image.
            if (options.outWidth == -1) {
                return result;
            }
            if (options.outHeight == -1) {
                return result;
            }

            int longerSide;

            if (options.outHeight > options.outWidth) {
                longerSide = options.outHeight;
            } else {
                longerSide = options.outWidth;
            }
            double desiredScale;
            if (longerSide > maxDimension) {
                // Integer division drops the fraction before widening: 3000 / 1024 gives 2.0, not
                // 2.93.
                desiredScale = longerSide / maxDimension;
            } else {
                desiredScale = 1.0;
            }

            // Fresh Options so inJustDecodeBounds does not carry into the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = roundToPowerOfTwo(desiredScale);
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The first stream is already read and closed, so the uri is opened again.
            inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                result = BitmapFactory.decodeStream(inputStream, null, options);
                float scale = 1.0f;
                // Scale comes from the longer side of the subsampled bitmap: 3000x2000 with
                // inSampleSize 2 decodes near 1500x1000; with maxDimension 1024, scale is about
                // 0.68, giving 1024x682.
                if (result.getWidth() > result.getHeight()) {
                    scale = (float) maxDimension / (float) result.getWidth();
                } else {
                    scale = (float) maxDimension / (float) result.getHeight();
                }
                // Skips resizing within about 1% of the target; images smaller than maxDimension
                // are never enlarged.
                if (scale < 0.99) {
                    result = Bitmap.createScaledBitmap(
                            result,
                            (int) (result.getWidth() * scale),
                            (int) (result.getHeight() * scale),
                            true
                    );
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Floors the scale and keeps its highest set bit: 2.93 gives 2, 5.0 gives 4, anything below 1
     * gives 1.
     */
    private static int roundToPowerOfTwo(double desiredScale) {
        int result;

        int scaleInt = (int) Math.floor(desiredScale);
        int roundedDownPowerOfTwo = Integer.highestOneBit(scaleInt);
        result = roundedDownPowerOfTwo == 0 ? 1 : roundedDownPowerOfTwo;

        return result;
    }
}
