/*
 * Draws an image overlay onto a video by running the FFmpeg binary through a wrapper library, and
 * turns its callbacks into RxJava streams. applyOverlay first loads the binary. Once that
 * succeeds, it builds the command, runs it, and emits a single MediaUris holding the source,
 * overlay and output paths before completing. Subscription happens on the io scheduler, and each
 * subscription loads the binary and runs FFmpeg again.
 */
package co.welnevo.nelson.model;

import android.content.Context;
import android.net.Uri;

import co.welnevo.nelson.model.data.MediaUris;
import co.welnevo.nelson.model.exceptions.FileEncodeException;
import co.welnevo.nelson.util2.MediaUtils;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

public class VideoOverlayProcessor {

  /**
   * Obtained through the library's getInstance. execute throws when a command is already running
   * on it, and applyOverlay turns that into an error.
   */
  private final FFmpeg ffmpeg;

  public VideoOverlayProcessor(Context context) {
    ffmpeg = FFmpeg.getInstance(context);
  }

  /**
   * Completes when the binary loads. onFailure() reports failure and onSuccess() reports success.
   * onStart() and onFinish() do nothing.
   */
  private Single<Void> loadFfmpeg() {
    return Single.create(new Single.OnSubscribe<Void>() {
      @Override public void call(final SingleSubscriber<? super Void> subscriber) {
        try {
          ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
            @Override public void onStart() {}

            @Override public void onFailure() {
              subscriber.onError(new RuntimeException("Failed to load FFmpeg binary"));
            }

            @Override public void onSuccess() {
              subscriber.onSuccess(null);
            }

            @Override public void onFinish() {}
          });
        } catch (FFmpegNotSupportedException e) {
          subscriber.onError(e);
        }
      }
    });
  }

  public Observable<MediaUris> applyOverlay(final Uri videoUri, final Uri overlayUri) {
    // If loading fails, the error goes straight to the subscriber and no command is run.
    return loadFfmpeg().flatMapObservable(new Func1<Void, Observable<MediaUris>>() {
      @Override public Observable<MediaUris> call(Void ignored) {
        return Observable.create(new Observable.OnSubscribe<MediaUris>() {
          @Override public void call(final Subscriber<? super MediaUris> subscriber) {
            Timber.d("Applying overlay %s to file %s", overlayUri.toString(), videoUri.toString());
            // Both paths come from Uri.getPath, so the uris must point at local files.
            final File videoFile = new File(videoUri.getPath());
            final File overlayFile = new File(overlayUri.getPath());
            // The output file exists before encoding starts, which is why the command uses -y.
            final File outputFile = createOutputFile(videoFile);
            // The output uri is parsed from a plain absolute path, so it has no scheme.
            final MediaUris mediaUris = new MediaUris(videoUri, overlayUri,
                Uri.parse(outputFile.getAbsolutePath()));

            String[] command = buildCommand(videoFile, overlayFile, outputFile);
            try {
              ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override public void onStart() {
                  Timber.d("On start");
                }

                // Only on success is the overlay file deleted; the source video stays. Progress is
                // set to 100 just before the single emission.
                @Override public void onSuccess(String message) {
                  Timber.d("Successfully encoded: %s", message);
                  overlayFile.delete();
                  mediaUris.setProgress(100);
                  subscriber.onNext(mediaUris);
                  subscriber.onCompleted();
                }

                // Progress is only logged; subscribers see no value until encoding finishes.
                @Override public void onProgress(String message) {
                  Timber.d("On progress: %s", message);
                  Timber.d(message);
                }

                @Override public void onFailure(String message) {
                  // The FFmpeg failure message is dropped; the error carries
                  // mediaUris.getPreviewUri() instead.
                  subscriber.onError(new FileEncodeException(mediaUris.getPreviewUri()));
                }

                @Override public void onFinish() {
                  Timber.d("On finish");
                }
              });
            } catch (FFmpegCommandAlreadyRunningException e) {
              subscriber.onError(e);
            }
          }
        });
      }
    }).subscribeOn(Schedulers.io());
  }

  private static String[] buildCommand(final File videoFile, final File overlayFile,
                                     final File outputFile) {
    // The overlay is drawn at the top-left corner. Example: "-y -i /a/v.mp4 -i /a/o.png
    // -filter_complex overlay=0:0 /t/x.mp4"; -y overwrites the output file, which already exists.
    return new String[] {"-y", "-i", videoFile.getAbsolutePath(),
        "-i", overlayFile.getAbsolutePath(),
        "-filter_complex", "overlay=0:0", outputFile.getAbsolutePath()};
  }

  /**
   * Keeps the source extension. For "v.mp4", dotIndex is 1, the extension is "mp4" and the temp
   * file gets ".mp4"; a name with no dot gives -1, so the whole name is used as the extension.
   */
  private static File createOutputFile(File file) {
    String name = file.getName();
    int dotIndex = name.lastIndexOf(".");
    String extension = name.substring(dotIndex + 1);
    return MediaUtils.createTempImageFile("." + extension);
  }
}
