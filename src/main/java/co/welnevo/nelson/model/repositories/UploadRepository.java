/*
 * Declares uploads from local Uris that report progress as an Observable of UploadTask.
 * resumeUploads takes an array of data-package attachments instead of a Uri.
 */
package co.welnevo.nelson.model.repositories;

import android.net.Uri;

import co.welnevo.nelson.model.data.Attachment;
import co.welnevo.nelson.model.data.UploadTask;

import rx.Observable;

public interface UploadRepository {
    /**
     * Destination picks one of three targets for uploadMediaTo.
     */
    enum Destination { CHAT, SNAP, USER }

    Observable<UploadTask> uploadMediaTo(Uri uri, Destination destination);

    Observable<UploadTask> uploadGroupImage(Uri uri, String chatId);

    Observable<UploadTask> uploadVideo(final String chatId, final String threadId,
                                       final Uri uri);

    Observable<UploadTask> resumeUploads(final Attachment[] attachments);
}
