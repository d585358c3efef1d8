/*
 * Runs uploads as a started service: each action sent by the static start helpers is dispatched by
 * onStartCommand to a queue method. Each queue method first caches a local message for the thread
 * and then starts an Rx pipeline: a plain upload, a mask-and-image merge followed by an upload, or
 * a video overlay encode followed by an upload. The upload and encode observers drive progress
 * notifications, whose builders are kept per task id or per preview Uri in two maps. When an
 * upload finishes, onUploadComplete swaps the cached local message for the sent attachment. The
 * activeTasks counter is shared by the pipelines: it is raised before a pipeline starts and
 * lowered by that pipeline's observer when it ends or fails, and the service stops at zero.
 */
package co.welnevo.nelson.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import timber.log.Timber;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.VideoOverlayProcessor;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.model.attachment.VotableMedia;
import co.welnevo.nelson.model.data.Attachment;
import co.welnevo.nelson.model.data.MediaUris;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.data.UploadTask;
import co.welnevo.nelson.model.exceptions.FileEncodeException;
import co.welnevo.nelson.model.exceptions.FileUploadException;
import co.welnevo.nelson.model.repositories.TopicRepository;
import co.welnevo.nelson.model.repositories.UploadRepository;
import co.welnevo.nelson.model.repositories.firebase.MessageCache;
import co.welnevo.nelson.util2.MediaUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Background service manages a queue of file uploads.
 */
public class FileUploadService extends Service {

    /**
     * Counts queued pipelines that have not ended. Each queue path adds one, and the observers'
     * onCompleted or onError take one away. The service stops itself when the count reaches zero.
     */
    private AtomicInteger activeTasks;
    private TopicRepository topicRepository;
    private UploadRepository uploadRepository;
    /**
     * Produces the stream of MediaUris progress and completion values for a snap video combined
     * with its mask.
     */
    private VideoOverlayProcessor videoOverlayProcessor;

    /**
     * Upload progress builders keyed by task id. An entry is made on the first progress report and
     * removed on completion or on a FileUploadException, so a late icon load can tell whether its
     * builder is still current.
     */
    private Map<String, NotificationCompat.Builder> notificationBuilders;
    /**
     * Encode progress builders keyed by the preview Uri of MediaUris, removed when the encode
     * completes or fails with a FileEncodeException.
     */
    private Map<Uri, NotificationCompat.Builder> encodeNotificationBuilders;
    private NotificationManagerCompat notificationManager;
    /**
     * Local store of messages sent before their upload ends; it maps a local Uri back to its
     * cached message and lists the pending uploads for checkCache.
     */
    private MessageCache messageCache;



    @Override
    public IBinder onBind(Intent intent) {
        // Returns null so the service can only be started, not bound; all work arrives through
        // onStartCommand intents.
        return null;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = NotificationManagerCompat.from(this);
        messageCache = new MessageCache(this);
        uploadRepository = AppRepositories.getInstance().getUploadRepository();
        topicRepository = AppRepositories.getInstance().getTopicRepository();
        videoOverlayProcessor = new VideoOverlayProcessor(this);

        activeTasks = new AtomicInteger();
        notificationBuilders = new HashMap<>();
        encodeNotificationBuilders = new HashMap<>();
    }



    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, a null action or an unknown action does nothing here, and the call still
        // returns the default start mode.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                Timber.d("Task: %s", action);
                switch (action) {
                    case "upload_file":
                        final String fileChannelId = intent.getStringExtra("chat_id");
                        final String fileTopicId = intent.getStringExtra("thread_id");
                        // Kind 1 is an image sent to the snap destination and kind 2 a video sent
                        // through uploadVideo; a missing extra defaults to 1.
                        final int type = intent.getIntExtra("type", 1);
                        queueFile(fileChannelId, fileTopicId, intent.getData(), type);
                        break;

                    case "upload_snap":
                        final String photoChannelId = intent.getStringExtra("chat_id");
                        final String photoTopicId = intent.getStringExtra("thread_id");
                        // The mask comes as a Parcelable Uri extra, while the photo's own Uri
                        // comes from the intent data.
                        final Uri maskUri = intent.getParcelableExtra("mask_uri");
                        queueSnapPhoto(photoChannelId, photoTopicId, intent.getData(), maskUri);

                        break;

                    case "upload_snap_video":
                        final String videoChannelId = intent.getStringExtra("chat_id");
                        final String videoTopicId = intent.getStringExtra("thread_id");
                        final Uri videoMaskUri = intent.getParcelableExtra("mask_uri");
                        queueSnapVideo(videoChannelId, videoTopicId, intent.getData(), videoMaskUri);
                        break;

                    // Resumes the uploads the message cache still lists and deletes album files
                    // that no cached upload refers to.
                    case "check_cache":
                        checkCache();
                        break;
                }
            }
        }
        // The base default is a sticky start, so a restart after the process dies brings a null
        // intent, which the check above ignores.
        return super.onStartCommand(intent, flags, startId);
    }



    private void queueFile(String channelId, String topicId, Uri uri,
                           int type) {
        // Raised once for the single upload pipeline started below; createUploadObserver lowers it
        // when that pipeline ends.
        activeTasks.incrementAndGet();

        // The cached message holds the local Uri. onUploadComplete later finds it through task.uri
        // and replaces it with the uploaded attachment. It is queued before the upload, so the
        // upload's row finds it. Kind 1 (image) is attachment type 2 (photo), kind 2 (video) is 3.
        Timber.d("Adding local attachment message to cache");
        topicRepository
                .sendAttachmentToThread(channelId, topicId, new MediaAttachment(type == 1 ? 2 : 3, uri))
                .subscribe(createMessageObserver());

        // Kind 1 goes to the snap destination as plain media, and kind 2 goes through uploadVideo
        // with the channel and topic ids.
        switch (type) {
            case 1:
                uploadToSnap(channelId, topicId, uri);
                break;

            case 2:
                uploadWithTitle(channelId, topicId, uri);
                break;
        }
    }



    private void queueSnapVideo(String channelId, String topicId, Uri videoUri, Uri maskUri) {
        // Counts the encode pipeline only; the upload that follows encoding takes its own count in
        // uploadSnap.
        activeTasks.incrementAndGet();

        Timber.d("Adding local attachment message to cache");
        // Cached with type 7 under the source video Uri, the same Uri the encoded file later
        // takes, so the finished upload matches this message.
        topicRepository
                .sendAttachmentToThread(channelId, topicId,
                        new VotableMedia(videoUri, 7))
                .subscribe(createMessageObserver());
        // applyOverlay emits progress values and then a complete one; createEncodeObserver shows
        // the progress and starts the upload on completion.
        videoOverlayProcessor.applyOverlay(videoUri, maskUri).subscribe(createEncodeObserver());
    }



    private void queueSnapPhoto(String channelId, String topicId, Uri imageUri, Uri maskUri) {
        // One count covers the whole merge-then-upload chain, and the upload observer lowers it
        // when the chain ends or fails.
        activeTasks.incrementAndGet();

        Timber.d("Adding local attachment message to cache");
        // Cached with type 6 under the image Uri; the merged PNG is written back to that same
        // file, so the upload task's uri matches this message.
        topicRepository
                .sendAttachmentToThread(channelId, topicId,
                        new VotableMedia(imageUri, 6))
                .subscribe(createMessageObserver());

        // The merge runs lazily on subscription and, through subscribeOn, on an io thread, because
        // combineBitmaps blocks on Glide's get().
        Single.create(new Single.OnSubscribe<Uri>() {
            @Override
            public void call(SingleSubscriber<? super Uri> subscriber) {
                Timber.d("Combining mask and image for photo snap...");
                // Integer.MIN_VALUE loads the images at their original size
                final Bitmap finalBitmap = combineBitmaps(imageUri, maskUri,
                        Integer.MIN_VALUE, Integer.MIN_VALUE);
                if (finalBitmap != null) {
                    // The merged bitmap overwrites the original image file, so the upload goes on
                    // with the unchanged Uri.
                    final File file = new File(imageUri.getPath());
                    try {
                        final FileOutputStream out = new FileOutputStream(file);
                        // PNG is lossless, so Bitmap.compress ignores the quality value for it.
                        finalBitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
                        out.flush();
                        out.close();

                        Timber.d("Successfully combined image with mask");
                        // Emits the same Uri, which now holds the merged image, into the upload
                        // step.
                        subscriber.onSuccess(imageUri);
                    } catch (IOException e) {
                        subscriber.onError(e);
                    }
                } else {
                    // A null bitmap means one of the two images failed to load in combineBitmaps;
                    // the error reaches the upload observer, which lowers the count.
                    subscriber.onError(new RuntimeException("Failed to decode Uri:" +
                            imageUri.toString()));
                }
            }

        })
            .subscribeOn(Schedulers.io())
            .flatMapObservable(new Func1<Uri, Observable<UploadTask>>() {
                @Override
                public Observable<UploadTask> call(Uri uri) {
                    Timber.d("Uploading snap image");
                    return uploadRepository.uploadMediaTo(uri, UploadRepository.Destination.SNAP);
                }
            })
            .subscribe(createUploadObserver());
    }



    /**
     * Uses the count queueFile already took, so this observer's decrement balances that increment.
     */
    private void uploadWithTitle(String channelId, String topicId, Uri uri) {
        uploadRepository.uploadVideo(
                channelId, topicId, uri)
                .subscribe(createUploadObserver());
    }



    /**
     * Like uploadWithTitle, this relies on the count taken by queueFile.
     */
    private void uploadToSnap(String channelId, String topicId, Uri uri) {
        uploadRepository.uploadMediaTo(uri, UploadRepository.Destination.SNAP)
                .subscribe(createUploadObserver());
    }



    /**
     * Called once overlay encoding is complete, with the source Uri, which then holds the encoded
     * video.
     */
    private void uploadSnap(Uri videoUri) {
        // The upload is a pipeline of its own, so it counts as one more task; the encode pipeline
        // that started it takes its own one away when it completes.
        activeTasks.incrementAndGet();
        uploadRepository.uploadMediaTo(videoUri, UploadRepository.Destination.SNAP)
                .subscribe(createUploadObserver());
    }



    /**
     * Returns the builder for a task id, creating and storing one the first time, so successive
     * progress reports update one notification and keep its loaded icon.
     */
    private NotificationCompat.Builder getFileNotification(String taskId) {
        NotificationCompat.Builder builder = notificationBuilders.get(taskId);
        if (builder == null) {
            builder = new IconBuilder(this);
            builder.setContentTitle(getString(R.string.uploading_file));
            builder.setSmallIcon(R.drawable.ic_photo_library);
            notificationBuilders.put(taskId, builder);
        }
        return builder;
    }



    /**
     * The same lazy lookup as getFileNotification, but keyed by the preview Uri of an encode.
     */
    private NotificationCompat.Builder getEncodeNotification(Uri uri) {
        NotificationCompat.Builder builder = encodeNotificationBuilders.get(uri);
        if (builder == null) {
            builder = new IconBuilder(this);
            builder.setContentTitle(getString(R.string.encoding_in_progress));
            builder.setSmallIcon(R.drawable.ic_photo_library);
            encodeNotificationBuilders.put(uri, builder);
        }
        return builder;
    }



    /**
     * Deletes each file in the album directory whose name is not the last path segment of a
     * pending attachment Uri, so files still waiting for upload survive. For example, a pending
     * attachment ending in a.png keeps a.png and removes a b.png beside it.
     */
    private void removeStaleFiles(Attachment[] attachments) {
        final Set<String> attachedFiles = new HashSet<>();
        for (Attachment attachment : attachments) {
            // Only file names are compared, so an attachment matches a file by name whatever
            // folder its Uri points at.
            attachedFiles.add(attachment.getUri().getLastPathSegment());
        }

        final File[] appFiles = MediaUtils.getAlbumDir().listFiles();
        for (File file : appFiles) {
            if (!attachedFiles.contains(file.getName())) {
                Timber.d("Removing stale file %s", file.getName());
                file.delete();
            } else {
                Timber.d("File %s is still uploading", file.getName());
            }
        }
    }



    /**
     * The cached local message is found by the task's local Uri and sent again with the final
     * attachment. Types 6 and 7 become votable media built from the task name. Every other type
     * gets the download URL. The sizes are not known here: 0 leaves them unset.
     */
    private void onUploadComplete(final UploadTask task) {
        // Removing the builder first makes any icon load still pending in showUploadProgress see a
        // different builder and skip its notification.
        notificationBuilders.remove(task.id);

        // Looks up the local message that a queue method cached under the upload's source Uri
        // before the upload began.
        messageCache.getMessageByUri(task.uri)
                .flatMap(new Func1<Snap, Single<Snap>>() {
                    @Override
                    public Single<Snap> call(final Snap snap) {
                        final int type = snap.getType();
                        MediaAttachment finalAttachment =
                                (type == 6 || type == 7) ?
                                        new VotableMedia(type, task.name, 0, 0)
                                        : new MediaAttachment(type, task.downloadUrl,
                                                0, 0);
                        // Once the final message is sent, the local copy goes, or the thread
                        // would show it again beside the sent one when next opened.
                        return topicRepository
                                .sendAttachmentToThread(snap.getChannelId(), snap.getSnapId(),
                                        finalAttachment)
                                .doOnSuccess(new Action1<Snap>() {
                                    @Override
                                    public void call(Snap sent) {
                                        messageCache.deleteMessage(snap.getKey()).subscribe();
                                    }
                                });
                    }
                })
                .subscribe(createMessageObserver());
    }



    private void showUploadProgress(final UploadTask task) {
        final NotificationCompat.Builder builder = getFileNotification(task.id);
        // The byte counts are narrowed to int for the progress bar, which holds them exactly only
        // up to Integer.MAX_VALUE bytes.
        builder.setProgress((int) task.bytesTransferred, (int) task.totalBytes, false);
        // largeIcon stays null until an icon has been set, so the icon is fetched only until one
        // load succeeds for the task.
        if (((IconBuilder) builder).largeIcon == null) {
            // Storage reports on the main thread, where Glide must not block, so the icon loads in
            // the background and the notification shows when it is there, if the upload still
            // runs. If the icon fails to load, this progress update is not shown.
            Glide.with(this).load(task.uri).asBitmap().into(new SimpleTarget<Bitmap>(150, 150) {
                @Override
                public void onResourceReady(Bitmap icon, GlideAnimation<? super Bitmap> animation) {
                    // This is an identity check: if the upload finished or failed during the load,
                    // the map no longer holds this builder, and showing it would bring the
                    // notification back.
                    if (notificationBuilders.get(task.id) == builder) {
                        builder.setLargeIcon(icon);
                        final Notification notification = builder.build();
                        // Auto cancel lets a tap dismiss the notification.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        // The task id as tag with id 1 is the upload progress slot, which the
                        // upload observer cancels with the same pair.
                        notificationManager.notify(task.id, 1, notification);
                    }
                }
            });
        } else {
            final Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(task.id, 1, notification);
        }
    }



    private void showEncodeProgress(final MediaUris mediaUris) {
        // Keyed and tagged by the preview Uri, because the encode observer cancels and removes by
        // that Uri.
        final NotificationCompat.Builder builder = getEncodeNotification(mediaUris.getPreviewUri());
        // getProgress is drawn as a percentage against a maximum of 100.
        builder.setProgress(mediaUris.getProgress(), 100, false);
        if (((IconBuilder) builder).largeIcon == null) {
            // Here the icon is built right away from the full and thumb Uris through the blocking
            // combineBitmaps, on whatever thread delivers the encode updates.
            builder.setLargeIcon(combineBitmaps(mediaUris.getFullUri(), mediaUris.getThumbUri()));
        }
        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(mediaUris.getPreviewUri().toString(), 2, notification);
    }



    /**
     * Shown for both encode and upload failures. It builds a fresh notification under the fixed id
     * 3 with no tag, so each failure replaces the previous failure notice.
     */
    private void showEncodeFailed(final Uri previewUri) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.encoding_failed_s, previewUri.toString()));
        builder.setSmallIcon(R.drawable.ic_photo_library);
        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(3, notification);
    }



    private Bitmap combineBitmaps(Uri imageUri, Uri maskUri) {
        // This overload gives icon-sized bitmaps of 150 by 150 pixels for notification large
        // icons.
        return combineBitmaps(imageUri, maskUri, 150, 150);
    }



    /**
     * Loads both images through Glide's blocking get(), draws the mask over the image and returns
     * the image bitmap. Any failure in loading or drawing is logged and gives null.
     */
    private Bitmap combineBitmaps(Uri imageUri, Uri maskUri, int width, int height) {
        Bitmap newBitmap = null;
        try {
            newBitmap = Glide.with(this).load(imageUri).asBitmap()
                    .into(width, height).get();
            final Bitmap maskBitmap = Glide.with(this).load(maskUri).asBitmap()
                    .into(width, height).get();
            final Canvas comboCanvas = new Canvas(newBitmap);
            // The mask is drawn in place at the top-left corner at its own size, with no Paint.
            comboCanvas.drawBitmap(maskBitmap, 0, 0, null);
        } catch (Exception e) {
            Timber.w(e, "Failed to load bitmap");
            newBitmap = null;
        }
        return newBitmap;
    }



    /**
     * A fresh observer per encode, so each pipeline lowers the count once when it ends.
     */
    private Subscriber<MediaUris> createEncodeObserver() {
        return new Subscriber<MediaUris>() {
            @Override
            public void onNext(MediaUris uris) {
                // A complete value ends the encode notification and starts the upload; any other
                // value only updates progress.
                if (uris.isComplete()) {
                    Timber.w("Encoder task completed");
                    notificationManager.cancel(uris.getPreviewUri().toString(), 2);
                    encodeNotificationBuilders.remove(uris.getPreviewUri());
                    // The encoded file replaces the source, as a photo snap's file is written
                    // over, so the upload keeps the Uri its local message was cached under.
                    new File(uris.getPreviewUri().getPath()).renameTo(new File(uris.getFullUri().getPath()));
                    // uploadSnap takes its own count before this encode's onCompleted lowers its
                    // one, so the total cannot reach zero between them.
                    uploadSnap(uris.getFullUri());
                } else {
                    Timber.w("Encoder task updated");
                    showEncodeProgress(uris);
                }
            }

            @Override
            public void onCompleted() {
                Timber.w("Encoder task unsubcribed");
                final int tasks = activeTasks.decrementAndGet();
                if (tasks == 0) {
                    stopSelf();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof FileEncodeException) {
                    final Uri uri = ((FileEncodeException) e).getUri();
                    // The exception's Uri serves as both tag and map key, the same slots that
                    // progress used under the preview Uri.
                    notificationManager.cancel(uri.toString(), 2);
                    encodeNotificationBuilders.remove(uri);
                    showEncodeFailed(uri);
                }
                // Every error is reported to Crashlytics, not only the encode failures.
                com.crashlytics.android.Crashlytics.logException(e);
                Timber.w(e, "Encoder task failed");
                // A failed pipeline has ended too, so it leaves the count as onCompleted does.
                onCompleted();
            }
        };
    }



    private Subscriber<UploadTask> createUploadObserver() {
        return new Subscriber<UploadTask>() {
            @Override
            public void onNext(UploadTask task) {
                Timber.d("Upload %s is %d/%d",
                        task.id, task.totalBytes, task.bytesTransferred);
                // A task with a download URL is the finished upload; until then each value is a
                // progress report.
                if (task.hasDownloadUrl()) {
                    // The progress notification is cancelled here, and onUploadComplete then
                    // removes its builder.
                    notificationManager.cancel(task.id, 1);
                    onUploadComplete(task);
                } else {
                    showUploadProgress(task);
                }
            }

            @Override
            public void onCompleted() {
                final int tasks = activeTasks.decrementAndGet();
                if (tasks == 0) {
                    stopSelf();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof FileUploadException) {
                    // The value from getReason serves as the task id, used to cancel that task's
                    // notification and drop its builder.
                    final String taskId = ((FileUploadException) e).getReason();
                    notificationManager.cancel(taskId, 1);
                    notificationBuilders.remove(taskId);
                    // Upload failures show the same fixed failure notice as encode failures,
                    // naming the exception's Uri.
                    showEncodeFailed(((FileUploadException) e).getUri());
                }
                com.crashlytics.android.Crashlytics.logException(e);
                Timber.w(e, "Upload task failed");
                // A failed pipeline has ended too, so it leaves the count as onCompleted does.
                onCompleted();
            }
        };
    }



    /**
     * Only logs. Message results do not change the task count, so a failed message write neither
     * stops the service nor keeps it running.
     */
    private SingleSubscriber<Snap> createMessageObserver() {
        return new SingleSubscriber<Snap>() {
            @Override
            public void onSuccess(Snap snap) {
                Timber.d("Message added:\n%s", snap);
            }

            @Override
            public void onError(Throwable error) {
                com.crashlytics.android.Crashlytics.logException(error);
                Timber.w(error, "Upload task failed");
            }
        };
    }



    private void checkCache() {
        // Every check counts as one task, as its observer takes one away when the batch ends,
        // empty or not, or when the uploads cannot be read.
        activeTasks.incrementAndGet();
        messageCache.getUploads()
                .flatMapObservable(new Func1<Attachment[], Observable<UploadTask>>() {
                    @Override
                    public Observable<UploadTask> call(Attachment[] attachments) {
                        // An empty list skips the cleanup and leaves the album files as they are,
                        // and resumeUploads still gets the empty array.
                        if (attachments.length > 0) {
                            removeStaleFiles(attachments);
                        }
                        // All resumed uploads report through one upload observer, which lowers the
                        // count once when the combined stream ends.
                        return uploadRepository.resumeUploads(attachments);
                    }
                })
                .subscribe(createUploadObserver());
    }



    /**
     * Starts an upload to a topic.
     */
    public static void startUploadWithTitle(Context context,
                                            Uri imageUri,
                                            String channelId,
                                            String topicId) {
        // Kind 2 sends the file through uploadVideo and caches it as attachment type 3.
        final Intent intent = new Intent(context, FileUploadService.class);
        intent.setAction("upload_file");
        intent.setData(imageUri);
        intent.putExtra("chat_id", channelId);
        intent.putExtra("thread_id", topicId);
        intent.putExtra("type", 2);
        context.startService(intent);
    }



    public static void startUploadToSnap(Context context, Uri uri,
                                         String channelId, String topicId) {
        // Kind 1 sends the file to the snap destination and caches it as attachment type 2.
        final Intent intent = new Intent(context, FileUploadService.class);
        intent.setAction("upload_file");
        intent.setData(uri);
        intent.putExtra("chat_id", channelId);
        intent.putExtra("thread_id", topicId);
        intent.putExtra("type", 1);
        context.startService(intent);
    }



    public static void startSnapUpload(Context context, Uri uri,
                                       Uri maskUri,
                                       String channelId, String topicId,
                                       boolean isVideo) {
        // isVideo picks the overlay encode path, while a photo takes the in-place merge path; both
        // paths read the mask Uri.
        final Intent intent = new Intent(context, FileUploadService.class);
        intent.setAction(isVideo ? "upload_snap_video"
                : "upload_snap");
        intent.setData(uri);
        intent.putExtra("chat_id", channelId);
        intent.putExtra("thread_id", topicId);
        intent.putExtra("mask_uri", maskUri);

        context.startService(intent);
    }



    public static void startCacheCheck(Context context) {
        // Carries only the action, so the service resumes cached uploads and stops itself once
        // they end.
        final Intent intent = new Intent(context, FileUploadService.class);
        intent.setAction("check_cache");
        context.startService(intent);
    }

    /**
     * A notification builder that remembers its large icon, which the support library keeps
     * package-private, so that the icon is loaded once per notification.
     */
    private static class IconBuilder extends NotificationCompat.Builder {
        /**
         * Set only through setLargeIcon below; null means no icon has been applied yet.
         */
        private Bitmap largeIcon;

        IconBuilder(Context context) {
            super(context);
        }

        @Override
        public NotificationCompat.Builder setLargeIcon(Bitmap icon) {
            largeIcon = icon;
            return super.setLargeIcon(icon);
        }
    }
}
