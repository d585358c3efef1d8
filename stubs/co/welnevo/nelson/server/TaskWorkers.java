/*
 * Runs queued tasks. start registers a child-added observer on the tasks path only once and starts
 * GroupTasks' member watch. Each added task goes to run, which skips entries that are not maps or
 * already carry error details, builds a Task and dispatches on taskType to GroupTasks,
 * MessageTasks or PollTasks. A task that finishes is removed. On failure, _error_details records
 * the message of a TaskException, or the toString and stack trace of any other runtime exception,
 * with attempts always 1. Task fixes now when it is built, so every write of one task shares that
 * timestamp, and it offers the shared checks and the root-level multi-path write.
 */
package co.welnevo.nelson.server;

import android.util.Log;

import com.google.firebase.database.LocalDatabase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server-side workers of the Firebase task queue (no library: the backend's own
 * code). They take each task the app pushes to queue/v1/0/tasks, in order, do its work on the
 * database tree and remove the task; a task they cannot do gets the child _error_details
 * {error, error_stack, attempts} instead, which the app turns into a QueueTaskException. They run
 * in the process of the Firebase stand-in, which starts them, and work on its tree through
 * LocalDatabase, the stand-in's server-side entry point, as a backend works through its admin
 * access. The work of each task type is in GroupTasks, MessageTasks and PollTasks.
 */
public final class TaskWorkers {

    private static final String TAG = "TaskWorkers";
    private static final String TASKS = "queue/v1/0/tasks";

    private static boolean started;

    private TaskWorkers() {
    }

    /** Starts taking tasks from db's queue and watching topic members; later calls do nothing. */
    public static synchronized void start(final LocalDatabase db) {
        if (started) {
            return;
        }
        started = true;
        db.observeChildAdded(TASKS, new LocalDatabase.ChildAddedObserver() {
            @Override
            public void onChildAdded(String key, Object value) {
                run(db, key, value);
            }
        });
        GroupTasks.watchTopicMembers(db);
    }

    /** Does one task, then removes it or records why it failed. */
    private static void run(LocalDatabase db, String key, Object value) {
        if (!(value instanceof Map) || ((Map<?, ?>) value).containsKey("_error_details")) {
            return;
        }
        String path = TASKS + "/" + key;
        try {
            Task task = new Task(db, Task.asMap(value));
            switch (task.type) {
                case "createGroup": GroupTasks.createGroup(task); break;
                case "addGroupMembers": GroupTasks.addGroupMembers(task); break;
                case "createThread": GroupTasks.createThread(task); break;
                case "deleteThread": GroupTasks.deleteThread(task); break;
                case "sendMessage": MessageTasks.sendMessage(task); break;
                case "sendContactMessage": MessageTasks.sendContactMessage(task); break;
                case "like": MessageTasks.like(task, true); break;
                case "unlike": MessageTasks.like(task, false); break;
                case "updateSnapView": MessageTasks.updateSnapView(task); break;
                case "startLiveLocation": MessageTasks.startLiveLocation(task); break;
                case "endLiveLocation": MessageTasks.endLiveLocation(task); break;
                case "createPoll": PollTasks.createPoll(task); break;
                case "vote": PollTasks.vote(task); break;
                case "createVoteOption": PollTasks.createVoteOption(task); break;
                case "changePollExpiration": PollTasks.changePollExpiration(task); break;
                default: throw new TaskException("Unknown taskType: " + task.type);
            }
            db.remove(path);
        } catch (TaskException e) {
            fail(db, path, e.getMessage(), "Error: " + e.getMessage());
        } catch (RuntimeException e) {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            fail(db, path, String.valueOf(e), stack.toString());
        }
    }

    private static void fail(LocalDatabase db, String path, String error, String stack) {
        Log.w(TAG, "Task " + path + " failed: " + error);
        Map<String, Object> details = new HashMap<>();
        details.put("error", error);
        details.put("error_stack", stack);
        details.put("attempts", 1L);
        db.set(path + "/_error_details", details);
    }

    /** A task that cannot be done as asked; its message is the error the app gets. */
    static class TaskException extends RuntimeException {
        TaskException(String message) {
            super(message);
        }
    }

    /** One task's data, with the checks and tree helpers the task types share. */
    static class Task {
        final LocalDatabase db;
        final Map<String, Object> data;
        final String type;
        /** The caller (the Firebase uid, which is also the user's id in every path). */
        final String userID;
        final long now = System.currentTimeMillis();

        Task(LocalDatabase db, Map<String, Object> data) {
            this.db = db;
            this.data = data;
            this.type = String.valueOf(data.get("taskType"));
            this.userID = string("userID");
        }

        /** A required text field. */
        String string(String field) {
            Object value = data.get(field);
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                throw new TaskException(type + ": " + field + " is missing");
            }
            return (String) value;
        }

        /** A required field used as a key in a path. */
        String key(String field) {
            String value = string(field);
            if (!isKey(value)) {
                throw new TaskException(type + ": " + field + " is not a valid key: " + value);
            }
            return value;
        }

        /** A list field of ids or texts (missing = empty). */
        List<String> strings(String field) {
            List<String> result = new ArrayList<>();
            for (Object item : asMap(data.get(field)).values()) {
                if (item instanceof String && !((String) item).isEmpty()) {
                    result.add((String) item);
                }
            }
            return result;
        }

        /** The chat's path, if the chat exists and the caller is a member. */
        String memberChat(String chatId) {
            String chat = chatPath(chatId);
            if (db.get(chat + "/members") == null && db.get(chat + "/info") == null) {
                throw new TaskException(type + ": unknown chat " + chatId);
            }
            if (!chatMembers(chat).contains(userID)) {
                throw new TaskException(type + ": " + userID + " is not a member of chat " + chatId);
            }
            return chat;
        }

        List<String> chatMembers(String chat) {
            return new ArrayList<>(asMap(db.get(chat + "/members")).keySet());
        }

        /** The topic's info; fails if the topic does not exist. */
        Map<String, Object> threadInfo(String chat, String thread) {
            Object info = db.get(chat + "/threads/" + thread + "/info");
            if (info == null) {
                throw new TaskException(type + ": unknown topic " + thread);
            }
            return asMap(info);
        }

        /** The message's path; fails if the message does not exist. */
        String message(String chat, String thread, String messageId) {
            String path = chat + "/messages/" + thread + "/" + messageId;
            if (db.get(path) == null) {
                throw new TaskException(type + ": unknown message " + messageId);
            }
            return path;
        }

        /** A field of the user's profile at v1/users/<u> (mirrored there by the Parse Server). */
        String profile(String uid, String field) {
            Object value = asMap(db.get("v1/users/" + uid)).get(field);
            return value instanceof String ? (String) value : null;
        }

        /** The user's full name, or the id when the profile has none. */
        String name(String uid) {
            String name = profile(uid, "fullName");
            return name != null && !name.isEmpty() ? name : uid;
        }

        /** Adds an entry to the chat's activity list to updates. */
        void activity(Map<String, Object> updates, String chat, String text) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("username", name(userID));
            entry.put("userProfileImageURL", profile(userID, "profileURL"));
            entry.put("timestamp", now);
            entry.put("text", text);
            updates.put(chat + "/activity/" + db.pushKey(), entry);
        }

        /**
         * Adds a system message (type 8) by the caller to updates: subType 1/2 live location on/off,
         * 4 topic created, 6 poll attached.
         */
        void systemMessage(Map<String, Object> updates, String chat, String thread, int subType) {
            Map<String, Object> info = new HashMap<>();
            info.put("createdAt", now);
            info.put("userId", userID);
            info.put("userName", name(userID));
            info.put("userProfileURL", profile(userID, "profileURL"));
            info.put("type", 8L);
            info.put("subType", (long) subType);
            updates.put(chat + "/messages/" + thread + "/" + db.pushKey() + "/info", info);
        }

        /** Writes updates (child paths from the root; null deletes) all at once. */
        void write(Map<String, Object> updates) {
            db.update("", updates);
        }

        /** A map read from the tree or the task (a list as index -> item; anything else empty). */
        @SuppressWarnings("unchecked")
        static Map<String, Object> asMap(Object value) {
            if (value instanceof Map) {
                return (Map<String, Object>) value;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            if (value instanceof List) {
                List<Object> list = (List<Object>) value;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) != null) {
                        map.put(String.valueOf(i), list.get(i));
                    }
                }
            }
            return map;
        }

        /** C(c): v1/p-chats/<c> for private chats, else v1/chats/<c>. */
        static String chatPath(String chatId) {
            return (chatId.startsWith("private") ? "v1/p-chats/" : "v1/chats/") + chatId;
        }

        static boolean isKey(String key) {
            return !key.isEmpty() && !key.matches(".*[./#$\\[\\]].*");
        }

        static Map<String, Object> map(Object... keysAndValues) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return map;
        }
    }
}
