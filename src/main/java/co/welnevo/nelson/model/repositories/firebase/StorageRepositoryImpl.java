/*
 * Uploads local media to Firebase Storage and reports each upload as a stream of one mutable
 * UploadTask. The task is emitted on every progress event and once more with its download URL
 * before the stream completes. uploadMediaTo and uploadVideo give the file a random UUID name,
 * record the pending upload in messageCache first, and only then start the transfer. resumeUploads
 * reattaches to uploads still active on a storage reference and removes them from messageCache
 * when they finish. Group pictures take a separate path: the image is JPEG-encoded, Base64-wrapped
 * and sent to a Parse cloud function. Content types for both storage upload paths come from
 * getMimeType.
 */
package co.welnevo.nelson.model.repositories.firebase;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;
import co.welnevo.nelson.model.data.Attachment;
import co.welnevo.nelson.model.data.UploadTask;
import co.welnevo.nelson.model.exceptions.FileUploadException;
import co.welnevo.nelson.model.repositories.UploadRepository;
import co.welnevo.nelson.util2.MediaUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask.TaskSnapshot;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Handles uploading data from local storage to Firebase
 */
public class StorageRepositoryImpl implements UploadRepository {

    /**
     * Holds pending uploads by media uri and storage reference string; entries are added before an
     * upload starts and removed by toFileObservable when a resumed upload finishes.
     */
    private final MessageCache messageCache;
    /**
     * Used for content-resolver lookups and bitmap decoding.
     */
    private final Context context;
    private final AnalyticsTracker analytics;

    public StorageRepositoryImpl(MessageCache messageCache,
                                 Context context, AnalyticsTracker analytics) {
        this.messageCache = messageCache;
        this.context = context;
        this.analytics = analytics;
    }

    /**
     * Maps each destination to its storage folder, with the random name as the file name; any
     * destination not listed here throws UnsupportedOperationException.
     */
    private StorageReference getStorageRef(final Destination type,
                                                 final String filename) {
        switch (type) {
            case USER:
                return FirebaseRefs.userImageStorageRef(filename);
            case CHAT:
                return FirebaseRefs.chatStorageRef(filename);
            case SNAP:
                return FirebaseRefs.snapStorageRef(filename);
            default:
                throw new UnsupportedOperationException("Invalid filetype: " + type);
        }
    }

    @Override
    public Observable<UploadTask> uploadMediaTo(final Uri mediaUri, Destination destination) {
        // The name, reference and task are fixed when the method is called, so every subscription
        // to the returned stream uploads to the same reference and mutates the same UploadTask.
        final String randomName = randomName();
        final StorageReference ref = getStorageRef(destination, randomName);
        final UploadTask task = new UploadTask(ref.toString(), randomName, mediaUri);

        final Observable<UploadTask> upload = Observable.create(new Observable.OnSubscribe<UploadTask>() {
            @Override
            public void call(final Subscriber<? super UploadTask> subscriber) {
                // A video (by its name: a video snap's clip) is sent as it is, a picture compressed.
                final boolean video = String.valueOf(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(mediaUri.toString()))).startsWith("video/");
                // The check above treats a file with an unknown extension as a picture, because
                // String.valueOf turns the null MIME type into text that does not start with
                // video/; pictures are decoded and recompressed by compressImage.
                byte[] imageBytes = video ? null : compressImage(mediaUri);

                // A picture that cannot be decoded ends the stream with FileUploadException,
                // carrying the uri and target reference, before anything is sent.
                if (!video && imageBytes == null) {
                    subscriber.onError(new FileUploadException(mediaUri, ref.toString()));
                    return;
                }

                StorageMetadata metadata = buildMetadata(mediaUri);

                (video ? ref.putFile(mediaUri, metadata) : ref.putBytes(imageBytes, metadata))
                        .addOnSuccessListener(new OnSuccessListener<TaskSnapshot>() {
                            // Success does not finish the stream yet: the download URL is fetched
                            // first, and the final emission carries it.
                            @Override
                            public void onSuccess(TaskSnapshot taskSnapshot) {
                                // The download URL is asked of the uploaded file's reference.
                                ref.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(Task<Uri> urlTask) {
                                        Uri downloadUrl = urlTask.isSuccessful() ? urlTask.getResult() : null;
                                        // The download URL stays null when the reference has none.
                                        task.downloadUrl = downloadUrl != null ? downloadUrl.toString() : null;
                                        // The same task object goes out once more and the stream
                                        // completes; a failed URL lookup does not raise an error.
                                        subscriber.onNext(task);
                                        subscriber.onCompleted();
                                    }
                                });
                            }
                        })
                        .addOnProgressListener(new OnProgressListener<TaskSnapshot>() {
                            @Override
                            public void onProgress(TaskSnapshot taskSnapshot) {
                                // Each progress event overwrites the counts on the shared task and
                                // emits it again, so an earlier emission held by a subscriber
                                // changes too; with 40 of 200 bytes sent, the task reads 40 and
                                // 200.
                                task.bytesTransferred = taskSnapshot.getBytesTransferred();
                                task.totalBytes = taskSnapshot.getTotalByteCount();
                                subscriber.onNext(task);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // A transfer failure ends the stream with the storage exception.
                                subscriber.onError(e);
                            }
                        });
            }
        })
                .subscribeOn(Schedulers.io());

        // A profile picture belongs to no cached message, so there is no pending upload to record.
        if (destination == Destination.USER) {
            return upload;
        }
        // The pending upload is recorded under the media uri and reference string before the
        // transfer starts; upload is subscribed only after addUpload succeeds, and an addUpload
        // error skips the transfer.
        return messageCache.addUpload(mediaUri, ref.toString())
                .flatMapObservable(new Func1<Void, Observable<UploadTask>>() {
                    @Override
                    public Observable<UploadTask> call(Void aVoid) {
                        return upload;
                    }
                });
    }

    @Override
    public Observable<UploadTask> uploadVideo(final String chatId,
                                              final String threadId, final Uri videoUri) {

        // Videos go to the user video storage folder under a random UUID name and are sent from
        // the file with putFile, without recompression.
        final String filename = randomName();
        final StorageReference ref = FirebaseRefs.userVideoStorageRef(filename);
        final UploadTask task = new UploadTask(ref.toString(), filename, videoUri);

        final Observable<UploadTask> upload = Observable.create(new Observable.OnSubscribe<UploadTask>() {
            @Override
            public void call(final Subscriber<? super UploadTask> subscriber) {
                StorageMetadata metadata = buildMetadata(videoUri);

                ref.putFile(videoUri, metadata)
                        .addOnSuccessListener(new OnSuccessListener<TaskSnapshot>() {
                            @Override
                            public void onSuccess(TaskSnapshot taskSnapshot) {
                                ref.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(Task<Uri> urlTask) {
                                        Uri downloadUri = urlTask.isSuccessful() ? urlTask.getResult() : null;
                                        task.downloadUrl = downloadUri != null
                                                ? downloadUri.toString()
                                                : null;

                                        // As in uploadMediaTo, the last emission carries the
                                        // download URL, or null if the lookup failed, followed by
                                        // completion.
                                        subscriber.onNext(task);
                                        subscriber.onCompleted();
                                    }
                                });
                            }
                        })
                        .addOnProgressListener(new OnProgressListener<TaskSnapshot>() {
                            @Override
                            public void onProgress(TaskSnapshot taskSnapshot) {
                                task.bytesTransferred = taskSnapshot.getBytesTransferred();
                                task.totalBytes = taskSnapshot.getTotalByteCount();

                                subscriber.onNext(task);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                subscriber.onError(e);
                            }
                        });
            }
        });

        // The transfer starts only after the pending upload is recorded in messageCache.
        return messageCache.addUpload(videoUri, ref.toString())
                .flatMapObservable(new Func1<Void, Observable<UploadTask>>() {
                    @Override
                    public Observable<UploadTask> call(Void aVoid) {
                        return upload;
                    }
                });
    }

    @Override
    public Observable<UploadTask> uploadGroupImage(final Uri localPath, final String chatId) {
        // The timer starts when the method is called and the event is recorded after the cloud
        // call succeeds, so the measured time also covers the wait before subscription and the
        // encoding.
        analytics.timeEvent("group_profile_changed");

        return Observable.create(new Observable.OnSubscribe<UploadTask>() {
            @Override
            public void call(Subscriber<? super UploadTask> subscriber) {
                try {
                    String randomName = randomName();


                    // The cloud function receives the chat id under chatID and the Base64 JPEG
                    // under image.
                    Map<String, Object> parameters = new android.support.v4.util.ArrayMap<>(2);
                    parameters.put("chatID", chatId);
                    parameters.put("image", encodeImage(localPath));

                    // callFunction blocks, which is why this stream subscribes on the io
                    // scheduler.
                    ParseCloud.callFunction("uploadGroupProfile", parameters);

                    analytics.track("group_profile_changed");
                    // No storage reference exists on this path, so the task's first field takes
                    // the chat id; the task is emitted once and the stream completes, which
                    // createGroup's last().toSingle() relies on.
                    UploadTask uploadTask = new UploadTask(chatId, randomName, localPath);

                    subscriber.onNext(uploadTask);
                    subscriber.onCompleted();
                } catch (ParseException | IOException ex) {
                    subscriber.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<UploadTask> resumeUploads(final Attachment[] attachments) {
        final FirebaseStorage storage = FirebaseStorage.getInstance();

        List<Observable<UploadTask>> uploads = new ArrayList<>();

        for (Attachment a: attachments) {
            // Each attachment's name is taken as a storage URL; getReferenceFromUrl throws if it
            // is not one.
            StorageReference ref = storage.getReferenceFromUrl(a.getName());

            // Only uploads still active on the reference are returned; if none are found for any
            // attachment, merge of the empty list completes at once.
            for (com.google.firebase.storage.UploadTask task: ref.getActiveUploadTasks()) {
                uploads.add(toFileObservable(task, a.getName(), a.getUri()));
            }
        }

        return Observable.merge(uploads);
    }

    private Observable<UploadTask> toFileObservable(final com.google.firebase.storage.UploadTask task,
                                             final String filename, final Uri uri) {
        // The resumed upload keeps its file name, the last segment of the reference.
        final String randomName = Uri.parse(filename).getLastPathSegment();
        // filename is the attachment's full reference string, which is also the key removed from
        // messageCache on success.
        final UploadTask uploadTask = new UploadTask(filename, randomName, uri);

        return Observable.create(new Observable.OnSubscribe<UploadTask>() {
            @Override
            public void call(final Subscriber<? super UploadTask> subscriber) {
                // Listeners are attached at subscription, so each subscriber adds its own set to
                // the same running task.
                task.addOnProgressListener(new OnProgressListener<TaskSnapshot>() {
                    @Override
                    public void onProgress(TaskSnapshot taskSnapshot) {
                        uploadTask.bytesTransferred = taskSnapshot.getBytesTransferred();
                        uploadTask.totalBytes = taskSnapshot.getTotalByteCount();
                        subscriber.onNext(uploadTask);
                    }
                });

                task.addOnSuccessListener(new OnSuccessListener<TaskSnapshot>() {
                    @Override
                    public void onSuccess(TaskSnapshot taskSnapshot) {
                        taskSnapshot.getStorage().getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(Task<Uri> urlTask) {
                                Uri downloadUri = urlTask.isSuccessful() ? urlTask.getResult() : null;
                                uploadTask.downloadUrl = downloadUri != null
                                        ? downloadUri.toString()
                                        : null;

                                subscriber.onNext(uploadTask);
                                subscriber.onCompleted();
                                // The pending entry is removed only after the subscriber has been
                                // told of completion.
                                messageCache.removeUpload(filename);
                            }
                        });
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        subscriber.onError(e);
                    }
                });
            }
        });
    }

    private StorageMetadata buildMetadata(Uri uri) {
        // When neither lookup recognises the uri, the null MIME type is passed to setContentType
        // as it is.
        String mimeType = getMimeType(uri);

        return new StorageMetadata.Builder()
                .setContentType(mimeType)
                .build();
    }

    private String getMimeType(Uri uri) {
        String mimeType = null;

        // content uris are asked of their provider; others, such as file uris, use the extension
        // in lower case, so photo.JPG resolves through jpg.
        if ("content".equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        return mimeType;
    }

    private String encodeImage(Uri path) throws IOException {
        // The bitmap is read at full size, unlike in compressImage, then encoded as JPEG at
        // quality 90; Base64.DEFAULT wraps the text with line breaks.
        Bitmap bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    private byte[] compressImage(final Uri imageUri) {
        // A null bitmap leaves imageBytes null, which uploadMediaTo turns into
        // FileUploadException.
        Bitmap imageBitmap = MediaUtils.decodeScaledBitmap(context, imageUri, 200);
        byte[] imageBytes = null;

        if (imageBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
            imageBytes = baos.toByteArray();
        }

        return imageBytes;
    }

    private String randomName() {
        // A random UUID in its 36-character text form, so two uploads practically never share a
        // storage name.
        return UUID.randomUUID().toString();
    }
}
