/*
 * Reports new screenshots as their DATE_TAKEN values through an Rx subject. Subscribing registers
 * a content observer on both the internal and the external image collections. Each change
 * notification queries the newest image in that collection. The image is kept if any path, name,
 * bucket or title field contains "screenshot" and its size matches the display in either
 * orientation. Observers and subject share the context and a bounds-only BitmapFactory.Options
 * instance.
 */
package co.welnevo.nelson.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import rx.Observable;
import rx.functions.Action0;

public class ScreenshotDetector {
    private static final String[] PROJECTION = new String[] {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT
    };

    private final Context context;
    private final BitmapFactory.Options options;
    /**
     * PublishSubject hands subscribers only the items emitted after they subscribe. Items arrive
     * on whatever thread runs the observer's onChange.
     */
    private final rx.subjects.Subject<Long, Long> newScreenshots;
    private final MediaStoreObserver internalObserver;
    private final MediaStoreObserver externalObserver;

    public ScreenshotDetector(Context context) {
        internalObserver = new MediaStoreObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        externalObserver = new MediaStoreObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.context = context;
        this.options = new BitmapFactory.Options();
        // Only bounds are decoded into this shared options object, so reading an image's size
        // loads no pixels.
        this.options.inJustDecodeBounds = true;
        this.newScreenshots = rx.subjects.PublishSubject.create();
    }

    /**
     * Subscribing registers both observers and releasing the subscription unregisters them, so the
     * detector watches only while its subscriber is there.
     */
    public Observable<Long> getNewScreenshots() {
        return newScreenshots.doOnSubscribe(new Action0() {
            @Override
            public void call() {
                context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, internalObserver);
                context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, externalObserver);
            }
        }).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                context.getContentResolver().unregisterContentObserver(internalObserver);
                context.getContentResolver().unregisterContentObserver(externalObserver);
            }
        });
    }

    private void checkNewImages(Uri uri) {
        try {
            Point displaySize = getRealDisplaySize();
            // The sort clause includes "LIMIT 1", so at most the newest row by date_added is read
            // and the loop below runs at most once.
            Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, "date_added DESC LIMIT 1");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(0);
                    String name = cursor.getString(1);
                    String bucket = cursor.getString(2);
                    long date = cursor.getLong(3);
                    String title = cursor.getString(4);
                    int width = cursor.getInt(5);
                    int height = cursor.getInt(6);

                    // Matching is case-insensitive on any of the four text columns. A null column
                    // does not match.
                    if ((data != null && data.toLowerCase().contains("screenshot")) ||
                            (name != null && name.toLowerCase().contains("screenshot")) ||
                            (bucket != null && bucket.toLowerCase().contains("screenshot")) ||
                            (title != null && title.toLowerCase().contains("screenshot"))) {
                        try {
                            // A 0 in either width or height from MediaStore makes the size come
                            // from the file's header instead.
                            if (width == 0 || height == 0) {
                                BitmapFactory.decodeFile(data, options);
                                width = options.outWidth;
                                height = options.outHeight;
                            }

                            // The image is skipped only when its size is known and matches the
                            // display in neither orientation. With a 1080×1920 display, 1920×1080
                            // passes, 800×600 is skipped, and an unreadable size passes.
                            if (width > 0 && height > 0 && (width != displaySize.x || height != displaySize.y) &&
                                    (height != displaySize.x || width != displaySize.y)) {
                                continue;
                            }

                            newScreenshots.onNext(date);
                        } catch (Exception e) {
                            // An error while checking the size still reports the screenshot.
                            newScreenshots.onNext(date);
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            timber.log.Timber.e(e, "Error on processing .");
        }
    }

    /**
     * Finds the full physical display size. From JELLY_BEAN_MR1 it uses getRealSize. Before that
     * it calls getRawWidth and getRawHeight by reflection, and if that fails it uses the plain
     * width and height. If everything fails, it returns (0, 0), and then the size check in
     * checkNewImages skips every image whose size is known.
     */
    private Point getRealDisplaySize() {
        Point result = new Point();
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                windowManager.getDefaultDisplay().getRealSize(result);
            } else {
                try {
                    Method getRawWidth = Display.class.getMethod("getRawWidth");
                    Method getRawHeight = Display.class.getMethod("getRawHeight");
                    result.set(((Integer) getRawWidth.invoke(windowManager.getDefaultDisplay())).intValue(),
                            ((Integer) getRawHeight.invoke(windowManager.getDefaultDisplay())).intValue());
                } catch (Exception e) {
                    result.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
                    timber.log.Timber.e(e, "Failed to get real dimensions");
                }
            }
        } catch (Exception e) {
            timber.log.Timber.e(e, "Failed to get real dimensions");
        }
        return result;
    }

    private class MediaStoreObserver extends ContentObserver {
        private final Uri uri;

        public MediaStoreObserver(Uri uri) {
            // No Handler is given, so change callbacks are not posted to a Looper.
            super(null);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each observer queries only the collection it was registered for.
            checkNewImages(this.uri);
        }
    }
}
