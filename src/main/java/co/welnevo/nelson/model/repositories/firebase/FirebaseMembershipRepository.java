/*
 * Records per-message actions for the current user in Firebase: a screenshot report is written
 * here as a millisecond timestamp, while a snap view is handed to ChatRepository.
 */
package co.welnevo.nelson.model.repositories.firebase;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.repositories.MembershipRepository;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import rx.Single;
import rx.SingleSubscriber;

public class FirebaseMembershipRepository implements MembershipRepository {
    @Override
    public Single<Void> reportScreenshot(final String chatId, final String threadId, final String messageId) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                // The write starts only on subscription and lands under the current user's id
                // beneath the message's screenshots node, so a second report from the same user
                // overwrites the earlier timestamp rather than adding one.
                FirebaseRefs.chatMessageScreenshotsRef(chatId, threadId, messageId).child(User.currentUser().getObjectId()).child("kTimestampOfScreenshot").setValue(System.currentTimeMillis(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            subscriber.onSuccess(null);
                        } else {
                            subscriber.onError(error.toException());
                        }
                    }
                });
            }
        });
    }

    @Override
    public Single<Void> updateSnapView(String chatId, String threadId, String messageId) {
        // The view goes through ChatRepository.updateSnapView rather than a node written here, as
        // reportScreenshot does.
        return ChatRepository.updateSnapView(chatId, threadId, messageId);
    }
}
