/*
 * Keeps chat messages, poll answers and pending uploads in a local SQLite database with three
 * tables: messages, p_answers and uploads. Each method that returns a Single or Observable does
 * its database work only when subscribed, on one shared single-thread executor, so those
 * operations run one at a time in subscription order. Writes go through toContentValues and
 * insertPollAnswers, and reads come back through readMessage and readPoll; both sides choose the
 * extra columns by the message type code. cacheMessage and deleteMessage push ADDED and DELETED
 * changes into one PublishSubject that observeChanges hands out. createTables and dropTables are
 * static, so the schema can be built or removed given only a database.
 */
package co.welnevo.nelson.model.repositories.firebase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import co.welnevo.nelson.model.Change;
import co.welnevo.nelson.model.DatabaseHelper;
import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.data.Attachment;
import co.welnevo.nelson.model.attachment.LocationAttachment;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.model.attachment.VotableMedia;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import timber.log.Timber;

/**
 * Offline cache for chat messages and pending uploads.
 */
public class MessageCache {

    /**
     * One worker thread backs the scheduler, so every operation subscribed on it is serialized and
     * no two of those operations touch the database at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Scheduler scheduler = Schedulers.from(executor);
    /**
     * As a PublishSubject, this gives each subscriber only the changes emitted after it
     * subscribed, with no replay of earlier ones.
     */
    private final Subject<Change<Snap>, Change<Snap>> changes;
    private final DatabaseHelper dbHelper;
    private final Context context;

    public MessageCache(Context context) {
        this.context = context;
        // The helper is built once here, and each method asks it for a readable or writable
        // database when it runs.
        dbHelper = new DatabaseHelper(context);
        changes = PublishSubject.create();
    }

    /**
     * Nothing is written until the Single is subscribed. Then, on the cache thread, the poll
     * answers and the message row are written, an ADDED change is emitted and the Single succeeds
     * with null. A SQLException goes to the subscriber's onError instead of being thrown.
     */
    public Single<Void> cacheMessage(final String chatId, final String threadId,
                                     final String messageId, final Snap message) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(SingleSubscriber<? super Void> singleSubscriber) {
                try {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    ContentValues values = toContentValues(chatId, threadId, messageId, message);

                    // Type 99 is a poll: its options go into p_answers under the same messageId,
                    // written before the message row. Rows of an earlier copy go first, as the
                    // message row below is replaced.
                    db.delete("p_answers", String.format("%s = ?", "message_id"), new String[] { messageId });
                    if (message.getType() == 99) {
                        Poll poll = message.getPoll();
                        // A poll with three options, for example, leaves three p_answers rows
                        // keyed by messageId.
                        insertPollAnswers(db, messageId, poll);
                    }
                    // CONFLICT_REPLACE removes any row with the same _id before inserting this
                    // one, so caching a message twice keeps a single row. Any column that
                    // toContentValues does not set becomes null rather than keeping its old value.
                    db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                    // This is reached only when both writes finished without a SQLException, so
                    // listeners are told of rows that are really stored.
                    changes.onNext(new Change<>(message, Change.ChangeType.ADDED));
                    singleSubscriber.onSuccess(null);
                    Timber.d("Message cached: %s/%s", messageId, message.toString());
                } catch (SQLException e) {
                    singleSubscriber.onError(e);
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Emits one array holding every cached message of the given chat and thread, sorted by ROWID,
     * and then completes.
     */
    public Observable<Snap[]> loadMessages(final String chatId, final String threadId) {
        return Observable.create(new Observable.OnSubscribe<Snap[]>() {
            @Override
            public void call(Subscriber<? super Snap[]> subscriber) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String table = "messages";
                String selection = buildThreadSelection();
                String[] args = buildThreadSelectionArgs(chatId, threadId);
                String order = "ROWID";

                Cursor cursor = db.query(table, null, selection, args, null, null, order);
                // The array is sized from the cursor count before reading, so the loop fills each
                // slot once. No matching rows give an empty array, not null.
                Snap[] messages = new Snap[cursor.getCount()];
                try {
                    int i = 0;
                    while (cursor.moveToNext()) {
                        // For poll rows, readMessage runs a second query on p_answers while this
                        // cursor is still open.
                        messages[i] = readMessage(cursor, db);
                        ++i;
                    }
                } finally {
                    cursor.close();
                }
                subscriber.onNext(messages);
                subscriber.onCompleted();
            }
        }).subscribeOn(scheduler);
    }

    public Observable<Change<Snap>> observeChanges(String chatId, String threadId) {
        // Changes are not filtered by chat or thread.
        return changes;
    }

    /**
     * Builds "chat_id = ? AND thread_id = ?". The values are bound from buildThreadSelectionArgs
     * in the same order, so the two methods must change together.
     */
    private String buildThreadSelection() {
        return String.format("%s = ? AND %s = ?", "chat_id", "thread_id");
    }

    private String[] buildThreadSelectionArgs(String chatId, String threadId) {
        return new String[] { chatId, threadId };
    }

    /**
     * Maps a message to a messages row: the common columns first, then the columns for its type. A
     * type that matches no case, such as 1, stores only the common columns.
     */
    private ContentValues toContentValues(String chatId, String threadId, String id, Snap message) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("chat_id", chatId);
        values.put("thread_id", threadId);
        values.put("text", message.getText());
        values.put("timestamp", message.getCreatedAtMillis());
        values.put("type", message.getType());
        values.put("sender_id", message.getUserId());
        values.put("sender_name", message.getUserName());
        values.put("sender_image", message.getUserProfileUrl());

        switch (message.getType()) {
            case 2:
            case 3:
                // Types 2 and 3 share one layout, and the message must carry a MediaAttachment,
                // because its getters are called without a null check.
                MediaAttachment media = message.getAttachment(MediaAttachment.class);
                values.put("m_url", media.getUrl());
                values.put("m_w", media.getWidth());
                values.put("m_h", media.getHeight());
                Uri uri = media.getUri();
                // A null Uri is stored as SQL null here.
                values.put("uri", uri != null ? uri.toString() : null);
                break;
            case 4:
                LocationAttachment location = message.getAttachment(LocationAttachment.class);
                values.put("lat", location.getLatitude());
                values.put("lng", location.getLongitude());
                break;
            // Types 6 and 7 store only the local Uri. readMessage restores the type code from the
            // type column, not from the attachment.
            case 6: {
                Uri mediaUri = message.getAttachment(VotableMedia.class).getUri();
                values.put("uri", mediaUri != null ? mediaUri.toString() : null);
                break;
            }
            case 7: {
                Uri mediaUri = message.getAttachment(VotableMedia.class).getUri();
                values.put("uri", mediaUri != null ? mediaUri.toString() : null);
                break;
            } case 99: {
                // Only the poll header goes into the message row; the options are written to
                // p_answers by insertPollAnswers.
                Poll poll = message.getPoll();
                values.put("poll_title", poll.getTitle());
                values.put("poll_expiration", poll.getExpirationTime());
                values.put("p_timestamp", poll.getCreationTime());
                break;
            }
        }
        return values;
    }

    /**
     * Writes one p_answers row for each option and keeps each option's own index in indx, so
     * readPoll can restore the order. An empty option list writes nothing.
     */
    private void insertPollAnswers(SQLiteDatabase db, String messageId, Poll poll) {
        for (PollOption option : poll.getOptions()) {
            ContentValues values = new ContentValues();
            values.put("message_id", messageId);
            values.put("answer", option.getTitle());
            values.put("indx", option.getIndex());

            // The AUTOINCREMENT _id column is left for SQLite to fill.
            db.insert("p_answers", null, values);
        }
    }

    /**
     * The cursor must be on a messages row queried with all columns, since every column is looked
     * up by name.
     */
    private Snap readMessage(Cursor cursor, SQLiteDatabase db) {
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        String chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
        String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
        String senderName = cursor.getString(cursor.getColumnIndex("sender_name"));
        String senderImage = cursor.getString(cursor.getColumnIndex("sender_image"));

        // poll stays null for every type except 99. attachment stays null for type 99 and for any
        // type that matches no case.
        Poll poll = null;
        co.welnevo.nelson.model.attachment.Attachment attachment = null;

        switch (type) {
            case 2:
            case 3: {
                String url = cursor.getString(cursor.getColumnIndex("m_url"));
                int width = cursor.getInt(cursor.getColumnIndex("m_w"));
                int height = cursor.getInt(cursor.getColumnIndex("m_h"));
                String uriStr = cursor.getString(cursor.getColumnIndex("uri"));
                // Both a null and an empty uri column give a null Uri.
                Uri uri = !TextUtils.isEmpty(uriStr) ? Uri.parse(uriStr) : null;
                attachment = new MediaAttachment(type, url, width, height, uri);
                break;
            }
            case 4: {
                double latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("lng"));
                attachment = new LocationAttachment(latitude, longitude);
                break;
            }
            case 6: {
                String uriStr = cursor.getString(cursor.getColumnIndex("uri"));
                Uri uri = !TextUtils.isEmpty(uriStr) ? Uri.parse(uriStr) : null;
                // The type code passed here matches the case label, so a row cached as type 6 or 7
                // comes back as VotableMedia of that same type.
                attachment = new VotableMedia(uri, 6);
                break;
            }
            case 7: {
                String uriStr = cursor.getString(cursor.getColumnIndex("uri"));
                Uri uri = !TextUtils.isEmpty(uriStr) ? Uri.parse(uriStr) : null;
                attachment = new VotableMedia(uri, 7);
                break;
            }
            case 99: {
                String pollTitle = cursor.getString(cursor.getColumnIndex("poll_title"));
                long expiration = cursor.getLong(cursor.getColumnIndex("poll_expiration"));
                long pollTimestamp = cursor.getLong(cursor.getColumnIndex("p_timestamp"));
                // Each poll row causes one p_answers query keyed by the message id.
                poll = readPoll(db, id, senderId, pollTitle, expiration, pollTimestamp);
                break;
            }
        }

        // Every cached message is rebuilt with the same fixed flags and a null last argument; only
        // the stored columns vary. The stored millisecond timestamp becomes a Date again.
        return new Snap(chatId, threadId, id, text, senderId, senderName, true, false, true, new Date(timestamp), senderImage, poll, attachment, null);
    }

    /**
     * Rebuilds a poll from the header values passed in and from its p_answers rows sorted by indx.
     * For example, rows with indx 2, 0 and 1 come back as options 0, 1 and 2. With no rows, the
     * poll gets an empty option list.
     */
    private Poll readPoll(SQLiteDatabase db, String messageId, String senderId, String title, long expiration, long timestamp) {
        List<PollOption> options = new ArrayList<>();
        Cursor cursor = db.query("p_answers", null, String.format("%s = ?", "message_id"), new String[] { messageId }, null, null, "indx");
        try {
            while (cursor.moveToNext()) {
                int index = cursor.getInt(cursor.getColumnIndex("indx"));
                String answer = cursor.getString(cursor.getColumnIndex("answer"));
                options.add(new PollOption(index, answer, messageId));
            }
        } finally {
            cursor.close();
        }
        return new Poll(title, expiration, timestamp, options, senderId);
    }


    /**
     * Looks the message up with getMessage. Only when it is found does this delete its row and any
     * poll answers with the same id, then emit DELETED carrying the message as read before the
     * delete. A missing id is not an error: the Single still succeeds with null.
     */
    public Single<Void> deleteMessage(final String id) {
        return getMessage(id)
                .map(new Func1<Snap, Void>() {
                    @Override
                    public Void call(Snap deletedMessage) {
                        if (deletedMessage != null) {
                            Timber.d("Cached message is found: %s", id);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            String[] deleteArgs = new String[] { String.valueOf(id) };

                            String deleteClause = String.format("%s = ?", "_id");
                            db.delete("messages", deleteClause, deleteArgs);

                            deleteClause = String.format("%s = ?", "message_id");
                            // The same argument array serves both deletes, because p_answers rows
                            // are keyed by the message id.
                            db.delete("p_answers", deleteClause, deleteArgs);

                            changes.onNext(new Change<>(deletedMessage, Change.ChangeType.DELETED));
                        }
                        return null;
                    }
                })
                .subscribeOn(scheduler);
    }

    /**
     * Subscribes to deleteMessage so the delete runs on the cache thread; the handlers for the
     * result, completion and errors are all empty. A null id returns without subscribing.
     */
    void deleteMessageInBackground(final String id) {
        if (id != null) {
            Timber.i("Background search for message %s", id);
            deleteMessage(id).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() { }

                @Override
                public void onError(Throwable e) { }

                @Override
                public void onNext(Void aVoid) {
                    onResult(aVoid);
                }

                public void onResult(Void aVoid) {
                }
            });
        }
    }

    /**
     * Finds the cached message whose uri column equals the text of the given Uri, taking the first
     * by _id if several match. Unlike getMessage, a miss is reported through onError as a
     * NoSuchElementException.
     */
    public Single<Snap> getMessageByUri(final Uri uri) {
        return Single.create(new Single.OnSubscribe<Snap>() {
            @Override
            public void call(SingleSubscriber<? super Snap> subscriber) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String uriStr = uri.toString();
                String selection = String.format("%s = ?", "uri");
                Cursor cursor = db.query("messages", null, selection, new String[] { uriStr }, null, null, "_id");
                try {
                    if (cursor.moveToNext()) {
                        subscriber.onSuccess(readMessage(cursor, db));
                    } else {
                        Timber.d("Cached message NOT found: %s", uriStr);
                        subscriber.onError(new NoSuchElementException("No such URI in cache: " + uriStr));
                    }
                } finally {
                    cursor.close();
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Looks a message up by _id and succeeds with null on a miss; deleteMessage relies on that
     * null to skip the delete.
     */
    public Single<Snap> getMessage(final String id) {
        return Single.create(new Single.OnSubscribe<Snap>() {
            @Override
            public void call(SingleSubscriber<? super Snap> subscriber) {
                Timber.i("Searching cache for message %s", id);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String selection = String.format("%s = ?", "_id");
                Cursor cursor = db.query("messages", null, selection, new String[] { String.valueOf(id) }, null, null, "_id");
                try {
                    if (cursor.moveToNext()) {
                        Timber.i("Message %s is found", id);
                        subscriber.onSuccess(readMessage(cursor, db));
                    } else {
                        Timber.i("Message %s is not in cache", id);
                        subscriber.onSuccess(null);
                    }
                } finally {
                    cursor.close();
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Lists every pending upload in ROWID order as an Attachment built from message_id, ref and
     * uri. An empty table gives an empty array.
     */
    public Single<Attachment[]> getUploads() {
        return Single.create(new Single.OnSubscribe<Attachment[]>() {
            @Override
            public void call(SingleSubscriber<? super Attachment[]> subscriber) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.query("uploads", null, null, null, null, null, "ROWID");
                Attachment[] uploads = new Attachment[cursor.getCount()];
                try {
                    int i = 0;
                    while (cursor.moveToNext()) {
                        String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
                        String ref = cursor.getString(cursor.getColumnIndex("ref"));
                        String uriString = cursor.getString(cursor.getColumnIndex("uri"));
                        Uri uri = null;
                        if (uriString != null) {
                            uri = Uri.parse(uriString);
                        }

                        uploads[i] = new Attachment(messageId, ref, uri);
                        ++i;
                    }
                    subscriber.onSuccess(uploads);
                } finally {
                    cursor.close();
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Records a pending upload for the message that holds this Uri. The message's _id is looked up
     * in the messages table, so the message must already be cached with the same uri text;
     * otherwise the Single fails with NoSuchElementException.
     */
    public Single<Void> addUpload(final Uri uri, final String ref) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String uriStr = uri.toString();
                String selection = String.format("%s = ?", "uri");
                Cursor cursor = db.query("messages", null, selection, new String[] { uriStr }, null, null, "_id");
                try {
                    if (cursor.moveToNext()) {
                        String messageId = cursor.getString(cursor.getColumnIndex("_id"));
                        ContentValues values = new ContentValues();
                        values.put("message_id", messageId);
                        values.put("ref", ref);
                        values.put("uri", uri.toString());
                        db.insert("uploads", null, values);
                        subscriber.onSuccess(null);
                    } else {
                        subscriber.onError(new NoSuchElementException("Uri not found in cache: " + uriStr));
                    }
                } finally {
                    cursor.close();
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Runs directly on the calling thread, not on the cache scheduler, and deletes the upload row
     * with this ref. A null ref does nothing.
     */
    public void removeUpload(String ref) {
        if (ref == null) {
            return;
        }
        String deleteClause = String.format("%s = ?", "ref");
        dbHelper.getWritableDatabase().delete("uploads", deleteClause, new String[] { ref });
    }

    /**
     * Creates the three tables. CREATE TABLE IF NOT EXISTS leaves existing tables and their rows
     * untouched, so calling this again changes nothing.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL(messagesTableSql());
        db.execSQL(pollAnswersTableSql());
        db.execSQL(uploadsTableSql());
    }

    private static String messagesTableSql() {
        // These column names must match the keys used by toContentValues and readMessage. Only
        // _id, chat_id and thread_id are required; the other columns stay null when a message type
        // does not use them.
        return String.format(
                "CREATE TABLE IF NOT EXISTS %s " +
                        "(%s text primary key not null," +    // Primary key
                        "%s text not null," +    // Chat ID
                        "%s text not null," +    // Thread ID
                        "%s text," +    // Text
                        "%s integer," + // Timestamp
                        "%s integer," + // Type
                        "%s text," +    // Sender ID
                        "%s text," +    // Sender name
                        "%s text," +    // Sender image
                        "%s text," +    // Uri
                        "%s text," +    // Poll title
                        "%s integer," + // Poll timestamp
                        "%s text," +    // Media url
                        "%s integer," + // Media width
                        "%s integer," + // Media height
                        "%s real," +    // Latitude
                        "%s real," +    // Longitude
                        "%s integer)",   // Poll expiration
                "messages",
                "_id", "chat_id", "thread_id", "text", "timestamp", "type",
                "sender_id", "sender_name", "sender_image",
                "uri", "poll_title", "p_timestamp", "m_url", "m_w", "m_h",
                "lat", "lng", "poll_expiration"
        );
    }

    private static String pollAnswersTableSql() {
        // message_id is not declared as a foreign key, so cacheMessage and deleteMessage remove
        // the matching answers themselves.
        return String.format(
                "CREATE TABLE IF NOT EXISTS %s " +
                        "(%s integer primary key AUTOINCREMENT," +    // Primary key
                        "%s text not null," +    // Message ID
                        "%s integer not null," +    // Index
                        "%s text)", // Answer
                "p_answers",
                "_id", "message_id", "indx", "answer"
        );
    }

    private static String uploadsTableSql() {
        // ref is the primary key, so the table holds at most one pending upload for each ref.
        return String.format(
                "CREATE TABLE IF NOT EXISTS %s " +
                        "(%s text primary key not null," +    // Ref
                        "%s text not null," +    // Message ID
                        "%s text not null)",     // Uri
                "uploads",
                "ref", "message_id", "uri"
        );
    }

    /**
     * Drops all three tables with IF EXISTS, so this also works when some were never created;
     * createTables can then rebuild them.
     */
    public static void dropTables(SQLiteDatabase db) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "messages"));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "p_answers"));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "uploads"));
    }
}
