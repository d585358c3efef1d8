/*
 * Sends chat, poll, group, thread, like and live-location requests to a task queue in the Firebase
 * Realtime Database, and reports the outcome of each request as an RxJava Single. Every request
 * follows the same three-stage chain. First, getAuthToken fetches the signed-in user's ID token.
 * Next, a Single.create block pushes a new child under the task queue and writes a map with that
 * token, a taskType string, the user's UID and the request fields. Finally, observeTaskWithError
 * watches that child until it is deleted, which is success, or gains an _error_details child,
 * which is failure. Nothing runs until the returned Single is subscribed, and each subscription
 * writes a fresh task entry.
 */
package co.welnevo.nelson.model.repositories.firebase;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.exceptions.QueueTaskException;

import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Holds only static, package-private entry points for callers in the same package. It keeps no
 * state between calls; the only link between the steps of one request is the DatabaseReference
 * handed from the write stage to the watch stage.
 */
class ChatRepository {

    // ******** //
    // Messages //
    // ******** //

    static Single<Void> createPoll(String chatID, String threadName, String messageID, long expiration, List<PollOption> options) {
        // The token is fetched before anything is built because it is stored inside the task
        // payload. If the token request fails, the chain ends with that error before any queue
        // entry is written.
        return getAuthToken()
                .flatMap(authToken -> {
                    // Single.create wraps the callback-based setValue, so the chain moves on only
                    // when the database reports the write as finished.
                    return Single.<DatabaseReference>create(subscriber -> {
                        // push() makes a new unique child key on the client, so every subscription
                        // creates its own queue entry. This same reference is later passed to
                        // observeTask, which is how the watcher finds this exact task and not
                        // another one.
                        DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                        // setValue turns each map entry into a child of the new task node. The
                        // authtoken, taskType and userID keys are written by every method here;
                        // only the keys after them differ.
                        Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                        taskData.put("authtoken", authToken);
                        taskData.put("taskType", "createPoll");
                        // getCurrentUser() returns null when no one is signed in, so a signed-in
                        // user is required when the Single is subscribed. The UID is read again at
                        // this point rather than being taken from the token.
                        taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                        taskData.put("chatID", chatID);
                        taskData.put("threadName", threadName);
                        taskData.put("messageID", messageID);
                        // The expiration is sent as the raw long the caller passed, with no unit
                        // conversion. createThread differs here because it converts a Date to
                        // epoch milliseconds first.
                        taskData.put("expiration", expiration);
                        // Only each option's title is sent, in list order. For example, options
                        // titled A, B and C become the list ["A", "B", "C"], and any other
                        // PollOption data stays on the client.
                        List<String> optionsTitle = new ArrayList<>();
                        for (PollOption option: options) {
                            optionsTitle.add(option.getTitle());
                        }
                        taskData.put("options", optionsTitle);
                        // The completion listener is called once the database has committed or
                        // rejected the write. This means the task reference is emitted only after
                        // the entry exists, and a rejected write goes to the error branch and is
                        // never observed.
                        taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError,
                                                   DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    // Emitting taskRef rather than a plain signal lets the
                                    // following flatMap attach its watcher to the node that was
                                    // just written.
                                    subscriber.onSuccess(taskRef);
                                } else {
                                    // toException() turns the DatabaseError into a throwable that
                                    // the Single can carry. Subscribers therefore see the write
                                    // failure directly, not a QueueTaskException.
                                    subscriber.onError(databaseError.toException());
                                }
                            }
                        });
                    });
                }).flatMap(taskRef -> observeTask(taskRef));
    }

    /**
     * Follows the same flow as createPoll with taskType vote. The message is addressed by the
     * chatID, threadName and messageID triple, and voteOption is sent unchanged, one value per
     * call.
     */
    static Single<Void> vote(String chatID, String threadName, String messageID,String voteOption) {
        return getAuthToken()
                .flatMap(authToken -> {
                    return Single.<DatabaseReference>create(subscriber -> {
                        DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                        Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                        taskData.put("authtoken", authToken);
                        taskData.put("taskType", "vote");
                        taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                        taskData.put("chatID", chatID);
                        taskData.put("threadName", threadName);
                        taskData.put("messageID", messageID);
                        // voteOption is placed in the payload as given. This method does not check
                        // it against the poll's existing options.
                        taskData.put("voteOption", voteOption);
                        taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError,
                                                   DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    subscriber.onSuccess(taskRef);
                                } else {
                                    subscriber.onError(databaseError.toException());
                                }
                            }
                        });
                    });
                }).flatMap(taskRef -> observeTask(taskRef));
    }
    /**
     * Sends a new option title for the poll on the message named by chatID, threadName and
     * messageID. Only the title string is sent, unlike createPoll, which sends a list of titles.
     */
    static Single<Void> createVoteOption(String chatID, String threadName, String messageID, String voteTitle) {
        return getAuthToken()
                .flatMap(authToken -> {
                    return Single.<DatabaseReference>create(subscriber -> {
                        DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                        Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                        taskData.put("authtoken", authToken);
                        taskData.put("taskType", "createVoteOption");
                        taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                        taskData.put("chatID", chatID);
                        taskData.put("threadName", threadName);
                        taskData.put("messageID", messageID);
                        taskData.put("voteTitle", voteTitle);
                        taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError,
                                                   DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    subscriber.onSuccess(taskRef);
                                } else {
                                    subscriber.onError(databaseError.toException());
                                }
                            }
                        });
                    });
                }).flatMap(taskRef -> observeTask(taskRef));
    }

    /**
     * Takes a boxed Long instead of createPoll's primitive long, so a null expiration can be
     * passed through into the payload.
     */
    static Single<Void> changePollExpiration(String chatID, String threadName, String messageID, Long expiration) {
        return getAuthToken()
                .flatMap(authToken -> {
                    return Single.<DatabaseReference>create(subscriber -> {
                        DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                        Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                        taskData.put("authtoken", authToken);
                        taskData.put("taskType", "changePollExpiration");
                        taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                        taskData.put("chatID", chatID);
                        taskData.put("threadName", threadName);
                        taskData.put("messageID", messageID);
                        taskData.put("expiration", expiration);
                        taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError,
                                                   DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    subscriber.onSuccess(taskRef);
                                } else {
                                    subscriber.onError(databaseError.toException());
                                }
                            }
                        });
                    });
                }).flatMap(taskRef -> observeTask(taskRef));
    }
    /**
     * Differs from the other message methods in three ways. The message goes as a payload map
     * built by snap.toMap(messageID). The watcher receives messageID, so a QueueTaskException is
     * built with that ID. A cached copy of the message is cleared once the chain ends.
     */
    static Single<Void> sendMessage(String chatID, String threadName, String messageID,
                                           Snap snap, MessageCache messageCache) {
        // doAfterTerminate runs after both onSuccess and onError, so the cached message is
        // discarded whether or not the send worked. It does not run if the subscriber unsubscribes
        // before either outcome, and in that case the cache entry remains.
        return getAuthToken()
                .flatMap(authToken -> {
                    return Single.<DatabaseReference>create(subscriber -> {
                        DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                        Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                        taskData.put("authtoken", authToken);
                        taskData.put("taskType", "sendMessage");
                        taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                        taskData.put("chatID", chatID);
                        taskData.put("threadName", threadName);
                        // The whole message travels as a nested map under messagePayload, not as
                        // separate top-level keys like the poll fields. toMap receives the same
                        // messageID that is later used to clear messageCache.
                        taskData.put("messagePayload", snap.toMap(messageID));
                        taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError,
                                                   DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    subscriber.onSuccess(taskRef);
                                } else {
                                    subscriber.onError(databaseError.toException());
                                }
                            }
                        });
                    });
                }).flatMap(taskRef -> observeTaskWithError(taskRef, messageID))
                .doAfterTerminate(() -> {
                    // Can discard the cached message
                    messageCache.deleteMessageInBackground(messageID);
                });
    }

    /**
     * Addresses another user directly through otherUserID instead of a chat and thread. It passes
     * null to toMap, so the client supplies no message ID. Unlike sendMessage, it has no cache to
     * clear and uses plain observeTask.
     */
    static Single<Void> sendContactMessage(final String otherUserID, final Snap snap) {
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            taskData.put("taskType", "sendContactMessage");
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("otherUserID", otherUserID);
                            // toMap(null) builds the payload without a client-chosen message ID,
                            // which is the main difference from sendMessage's payload.
                            taskData.put("messagePayload", snap.toMap(null));
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef));
    }

    // ************** //
    // Chat Management //
    // *************** //

    static Single<String> createGroup(final String groupName,
                                      final Map<String, Object> threadNames,
                                      final Collection<String> members,
                                      final Collection<String> numbers) {
        // The chat key is generated locally by push().getKey() when createGroup is called, not
        // when the Single is subscribed. Nothing is written at chatsRef here. Every subscription
        // to the returned Single therefore reuses this same ID.
        final String chatID = FirebaseRefs.chatsRef().push().getKey();
        // The task Single itself only signals completion, so the final map replaces its empty
        // success value with chatID. On failure, the error passes through and no ID is emitted.
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            // The locally made chatID travels inside the task. This is how the ID
                            // returned to the caller and the queued request refer to the same
                            // chat.
                            taskData.put("chatID", chatID);
                            taskData.put("taskType", "createGroup");
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("groupName", groupName);
                            // threadNames is passed as the caller's map. members and numbers are
                            // sent unchanged as two separate fields, the same pair that
                            // addGroupMembers and createThread send.
                            taskData.put("threadNames", threadNames);
                            taskData.put("members", members);
                            taskData.put("numbers", numbers);
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef))
                .map((Void result) -> chatID);
    }

    /**
     * Adds people to the chat named by chatID. Like createGroup, it keeps members and numbers as
     * two separate collections rather than merging them.
     */
    static Single<Void> addGroupMembers(final String chatID, final Collection<String> members,
                                        final Collection<String> numbers) {
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            taskData.put("taskType", "addGroupMembers");
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("chatID", chatID);
                            taskData.put("members", members);
                            taskData.put("numbers", numbers);
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef));
    }

    /**
     * expiration and emoji are optional. Apart from the Date conversion below, both are put into
     * the payload exactly as received, null included.
     */
    static Single<Void> createThread(final String chatID, final String threadName,
                                     final Collection<String> members,
                                     final Collection<String> numbers, @Nullable final Date expiration, @Nullable final String emoji) {
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            // A Date is turned into epoch milliseconds so the payload holds a
                            // plain number. For example, a Date 1,000 ms after the epoch is sent
                            // as 1000. A null Date becomes a null Long instead of causing a call
                            // on null.
                            final Long expirationTime = (expiration == null) ? null : expiration.getTime();
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            taskData.put("taskType", "createThread");
                            taskData.put("chatID", chatID);
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("threadName", threadName);
                            taskData.put("members", members);
                            taskData.put("numbers", numbers);
                            taskData.put("expiration", expirationTime);
                            taskData.put("emoji", emoji);
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef));
    }
    /**
     * Needs only the chat ID and thread name. Success here means the queue removed the task node;
     * this code does not itself check whether the thread is gone.
     */
    static Single<Void> deleteThread(String chatID, String threadName) {
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            taskData.put("taskType", "deleteThread");
                            taskData.put("chatID", chatID);
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("threadName", threadName);
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef));
    }

    /**
     * like and unlike build identical payloads except for taskType, so the direction of the change
     * is carried only by that string.
     */
    static Single<Void> like(String chatID, String threadName, String messageID) {
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            taskData.put("taskType", "like");
                            taskData.put("chatID", chatID);
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("threadName", threadName);
                            taskData.put("messageID", messageID);
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef));
    }

    /**
     * Mirror of like: same keys and values, with taskType unlike.
     */
    static Single<Void> unlike(String chatID, String threadName, String messageID) {
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            taskData.put("taskType", "unlike");
                            taskData.put("chatID", chatID);
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("threadName", threadName);
                            taskData.put("messageID", messageID);
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef));
    }

    // ************ //
    // Live Location //
    // ************ //

    static Single<Void> startLiveLocation(String chatID, String threadName, long duration) {
        // duration is sent as a raw long with no unit conversion, so the value the caller passes
        // is exactly what the queue receives.
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            taskData.put("taskType", "startLiveLocation");
                            taskData.put("chatID", chatID);
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("threadName", threadName);
                            taskData.put("duration", duration);
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef));
    }

    /**
     * Needs only the chat ID and thread name. It sends no duration, unlike startLiveLocation.
     */
    static Single<Void> endLiveLocation(String chatID, String threadName) {
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            taskData.put("taskType", "endLiveLocation");
                            taskData.put("chatID", chatID);
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("threadName", threadName);
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef));
    }

    /**
     * Queues an updateSnapView task for one message, identified by chatID, threadName and
     * messageID. It sends no data beyond those IDs and the three common header keys.
     */
    static Single<Void> updateSnapView(String chatID, String threadName, String messageID) {
        return getAuthToken()
                .flatMap((authToken) ->
                        Single.<DatabaseReference>create((subscriber) -> {
                            final DatabaseReference taskRef = FirebaseRefs.taskQueueRef().push();
                            final Map<String, Object> taskData = new android.support.v4.util.ArrayMap<>();
                            taskData.put("authtoken", authToken);
                            taskData.put("taskType", "updateSnapView");
                            taskData.put("chatID", chatID);
                            taskData.put("userID", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            taskData.put("threadName", threadName);
                            taskData.put("messageID", messageID);
                            taskRef.setValue(taskData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        subscriber.onSuccess(taskRef);
                                    } else {
                                        subscriber.onError(databaseError.toException());
                                    }
                                }
                            });
                        }))
                .flatMap((taskRef) -> observeTask(taskRef));
    }

    // ***** //
    // Utils //
    // ***** //

    private static Single<Void> observeTask(final DatabaseReference taskRef) {
        // Passing null as taskName means the QueueTaskException for a failure carries no message
        // ID. Among the methods here, only sendMessage supplies one.
        return observeTaskWithError(taskRef, null);
    }

    // Succeeds once the queue removes the task, fails if the task gets error details
    private static Single<Void> observeTaskWithError(final DatabaseReference taskRef,
                                                     @Nullable final String taskName) {
        // Single.create delays attaching the listener until subscription. The Single then settles
        // on the first snapshot that shows either outcome.
        return Single.create((subscriber) -> {
            // addValueEventListener delivers the current state immediately and then every later
            // change. If the queue finished and deleted the task before this listener was
            // attached, the first callback already sees no data and reports success.
            ValueEventListener listener = taskRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // While the task still exists without error details, neither branch runs. The
                    // Single keeps waiting for a later change. Either outcome removes the listener.
                    if (!dataSnapshot.exists()) {
                        // The listener is removed before signalling so that no later snapshot can
                        // call onSuccess or onError on a Single that has already settled.
                        taskRef.removeEventListener(this);
                        subscriber.onSuccess(null);
                    } else if (dataSnapshot.child("_error_details").exists()) {
                        taskRef.removeEventListener(this);
                        // The full snapshot, including the queue's _error_details child and the
                        // original task fields, is handed to the exception. sendMessage's message
                        // ID goes along with it.
                        subscriber.onError(new QueueTaskException(dataSnapshot, taskName));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Cancellation, such as a read refused by database rules, fails the Single
                    // with the converted DatabaseError instead of leaving it waiting.
                    subscriber.onError(databaseError.toException());
                }
            });
            // A subscriber that leaves before the task ends removes the listener too.
            subscriber.add(FirebaseRefs.removal(taskRef, listener));
        });
    }

    /**
     * Supplies the value stored under authtoken in every payload. getIdToken(false) returns the
     * cached ID token unless it has expired, rather than forcing a refresh on each request.
     */
    private static Single<String> getAuthToken() {
        return Single.<String>create((subscriber) -> {
            // subscribeOn moves only the start of the token request onto the io scheduler. The
            // result arrives through the Task listener, so the later stages of each chain run on
            // whatever thread delivers that callback.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            // getResult() is read only when the Task succeeded, because on failure
                            // it would throw instead of returning a value.
                            if (task.isSuccessful()) {
                                subscriber.onSuccess(task.getResult().getToken());
                            } else {
                                // The Task's own exception is forwarded unchanged, so a token
                                // failure reaches subscribers as the error Firebase reported and
                                // no queue entry is written.
                                subscriber.onError(task.getException());
                            }
                        }
                    });
        }).subscribeOn(Schedulers.io());
    }

}
