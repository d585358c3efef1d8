/*
 * Builds Firebase Realtime Database and Cloud Storage references for the app's data tree. Each
 * method adds fixed segments to a parent reference from another method here, so a change at one
 * level carries down to every path below it. Database paths for users and chats sit under a "v1"
 * node of the root; chat nodes sit under either "chats" or "p-chats", chosen by the chat id's
 * prefix. Storage paths sit under a "v1" node of a storage bucket. Several methods read
 * User.currentUser() at call time, and the two removal overloads tie an RxJava Subscription to
 * detaching a database listener.
 */
package co.welnevo.nelson.contacts;

import co.welnevo.nelson.model.User;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Holds no state: every call builds a new chain of child references from the shared database and
 * storage instances.
 */
public class FirebaseRefs {

    /**
     * Root reference of the realtime database.
     */
    static DatabaseReference rootRef() {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        // Every database path in this class starts from this reference, so this URL decides which
        // database all of them use.
        return firebaseDatabase.getReferenceFromUrl("https://sample-app.firebaseio.example/");
    }

    private static StorageReference storageRootRef() {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        return storage
                .getReferenceFromUrl("gs://sample-app.appspot.example").child("v1");
    }

    private static DatabaseReference versionRef() {
        // User and chat paths all pass through this "v1" segment; taskQueueItemRef is the one path
        // here built from rootRef directly.
        return rootRef().child("v1");
    }

    static DatabaseReference usersRef() {
        return versionRef().child("users");
    }

    public static DatabaseReference userRef(String userId) {
        return usersRef().child(userId);
    }

    public static DatabaseReference userGroupsRef(String userId) {
        return userRef(userId).child("groups");
    }

    private static DatabaseReference threadsRootRef(String userId) {
        return userRef(userId).child("threads");
    }

    public static DatabaseReference threadRef(String userId, String threadId) {
        return threadsRootRef(userId).child(threadId);
    }

    public static DatabaseReference threadMessageRef(String userId, String threadId, String messageId) {
        return threadsRootRef(userId).child(threadId).child(messageId);
    }

    public static DatabaseReference threadLastUpdatedRef(String userId, String threadId, String messageId) {
        return threadsRootRef(userId).child(threadId).child(messageId).child("lastUpdated");
    }

    public static DatabaseReference userMetaRef(String userId) {
        return userRef(userId).child("meta");
    }

    public static DatabaseReference userDefaultNotificationsRef(String userId) {
        return userMetaRef(userId).child("defaultNotifications");
    }

    public static DatabaseReference chatsRef() {
        return versionRef().child("chats");
    }

    private static DatabaseReference privateChatsRef() {
        return versionRef().child("p-chats");
    }

    public static DatabaseReference chatRef(String chatId) {
        // The prefix check is case-sensitive and needs a non-null id. For example, "private-7"
        // resolves to v1/p-chats/private-7 and "team-7" to v1/chats/team-7. Every chat-level
        // method below goes through here, so both kinds of chat share one layout beneath their
        // node.
        return chatId.startsWith("private") ? privateChatsRef().child(chatId) :
                chatsRef().child(chatId);
    }

    public static DatabaseReference chatNameRef(String chatId) {
        return chatInfoRef(chatId).child("name");
    }

    public static DatabaseReference chatInfoRef(String chatId) {
        return chatRef(chatId).child("info");
    }

    public static DatabaseReference chatThreadsRef(String chatId) {
        return chatRef(chatId).child("threads");
    }

    public static DatabaseReference chatThreadRef(String chatId, String threadName) {
        return chatThreadsRef(chatId).child(threadName);
    }

    public static DatabaseReference chatThreadMembersRef(String chatId, String threadName) {
        return chatThreadRef(chatId, threadName).child("members");
    }

    public static DatabaseReference chatThreadUnreadRef(String chatId, String threadName) {
        // Resolves to .../threads/<threadName>/members/<current user id>/unreadCount, so each user
        // reads and writes only their own counter.
        return chatThreadRef(chatId, threadName).child("members").child(User.currentUser().getObjectId()).child("unreadCount");
    }


    public static DatabaseReference chatMessageRef(String chatId, String snapId) {
        return chatRef(chatId).child("messages").child(snapId);
    }

    private static DatabaseReference chatMessageItemRef(String chatId, String snapId, String key) {
        return chatRef(chatId).child("messages").child(snapId).child(key);
    }

    public static DatabaseReference chatThreadListRef(String chatId) {
        return chatRef(chatId).child("threadList");
    }


    public static DatabaseReference chatMembersRef(String chatId) {
        return chatRef(chatId).child("members");
    }

    public static DatabaseReference chatMemberNotificationsRef(String chatId, String localUserId) {
        return chatRef(chatId).child("members").child(localUserId).child("notifications");
    }

    public static DatabaseReference chatPendingMembersRef(String chatId) {
        return chatRef(chatId).child("pendingMembers");
    }

    /**
     * The poll sits one level below the message, at messages/<snapId>/<messageId>/poll.
     */
    public static DatabaseReference chatPollRef(String chatId, String snapId, String messageId) {
        // For example, chat "c", snap "s" and message "m" give chats/c/messages/s/m/poll under v1.
        return chatMessageRef(chatId, snapId).child(messageId).child("poll");
    }

    public static DatabaseReference chatMutedRef(String chatId, String threadName) {
        // Keyed by thread first and user second, so the muted state of one thread holds a separate
        // entry for each user.
        return chatRef(chatId)
                .child("muted")
                .child(threadName)
                .child(User.currentUser().getObjectId());
    }

    public static StorageReference chatStorageRef(String chatId) {
        return storageRootRef()
                .child("chats")
                .child(chatId);

    }

    public static StorageReference userImageStorageRef(String filename) {
        // Gives v1/users/<current user id>/images/<filename> in the storage bucket.
        return storageRootRef().child("users")
               .child(User.currentUser().getObjectId())
               .child("images")
               .child(filename);
    }

    public static StorageReference userVideoStorageRef(String filename) {
        return storageRootRef()
                .child(User.currentUser().getObjectId())
                .child("/videos")
                .child(filename);
    }

    public static StorageReference snapStorageRef(String filename) {
        return storageRootRef()
                .child("/snaps")
                .child(filename);
    }




    static DatabaseReference userContactsRef(String userId) {
        return userRef(userId).child("contacts");
    }

    public static DatabaseReference chatActivityRef(String chatId) {
        return chatRef(chatId).child("activity");
    }

    public static DatabaseReference taskQueueRef() {
        // Always selects queue slot 0, since taskQueueItemRef is private and this is its only
        // caller. The path is queue/v1/0/tasks directly under the root.
        return taskQueueItemRef(0);
    }

    private static DatabaseReference taskQueueItemRef(int queueId) {
        return rootRef()
                .child("/queue").child("v1")
                .child(Integer.toString(queueId))
                .child("/tasks");
    }

    /**
     * This resolves to the same node as liveLocationMembersRef(chatId, locationsId).child(memberId).
     */
    public static DatabaseReference liveLocationMemberRef(String chatId, String locationsId, String memberId) {
        return chatRef(chatId).child("liveLocation").child(locationsId).child("members").child(memberId);
    }

    public static DatabaseReference locationAccessRef() {
        // Resolves to v1/users/<current user id>/location/access, so the current user's id is read
        // again on every call.
        return usersRef().child(User.currentUser().getObjectId()).child("location").child("access");
    }

    public static DatabaseReference locationAccessItemRef(String userId, String key) {
        // Entries are keyed by the other user's id and then by key, beneath the current user's
        // access node.
        return locationAccessRef().child(userId).child(key);
    }

    public static DatabaseReference chatPollsRef(String chatId) {
        return chatRef(chatId).child("polls");
    }

    public static DatabaseReference chatMediaRef(String chatId) {
        return chatRef(chatId).child("media");
    }

    public static DatabaseReference chatLocationsRef(String chatId) {
        return chatRef(chatId).child("locations");
    }


    private static DatabaseReference chatLiveLocationRef(String chatId) {
        return chatRef(chatId).child("liveLocation");
    }

    public static DatabaseReference liveLocationRef(String chatId, String locationsId) {
        return chatLiveLocationRef(chatId).child(locationsId);
    }

    public static DatabaseReference liveLocationInfoRef(String chatId, String locationsId) {
        return liveLocationRef(chatId, locationsId).child("info");
    }

    public static DatabaseReference liveLocationMembersRef(String chatId, String locationsId) {
        return liveLocationRef(chatId, locationsId).child("members");
    }

    public static DatabaseReference chatMessageScreenshotsRef(String chatId, String snapId,
                                              String key) {
        // The path is messages/<snapId>/<key>/snapScreenshots under the chat node.
        return chatMessageItemRef(chatId, snapId, key).child("snapScreenshots");
    }

    public static DatabaseReference chatTypingRef(String chatId, String uid) {
        return chatRef(chatId).child("typing").child(uid);
    }

    public static DatabaseReference chatTypingItemRef(String publicChatId, String userId, String itemId) {
        // Gives typing/<userId>/<itemId> under the chat node.
        return chatTypingRef(publicChatId, userId).child(itemId);
    }



    /**
     * Removes the listener from the query once unsubscribed, so that a stream's database listener
     * goes with its subscriber.
     */
    public static Subscription removal(final Query query, final ValueEventListener listener) {
        // The returned Subscription runs this action only on its first unsubscribe. Removal
        // matches by listener, so the caller must pass the same instance that was registered on
        // this query.
        return Subscriptions.create(new Action0() {
            @Override
            public void call() {
                query.removeEventListener(listener);
            }
        });
    }

    /**
     * As removal above, for a child listener.
     */
    public static Subscription removal(final Query query, final ChildEventListener listener) {
        // Java picks this overload when the listener's static type is ChildEventListener.
        return Subscriptions.create(new Action0() {
            @Override
            public void call() {
                query.removeEventListener(listener);
            }
        });
    }
}
