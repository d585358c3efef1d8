/*
 * Carries out the message tasks on the database tree. Each entry point reads and checks the task's
 * keys through Task, confirms that the caller is a member of the chat and that the topic or
 * message exists, and then writes. sendMessage and sendContactMessage both end in deliver. deliver
 * builds the message node, its index entries and the topic's last-message fields as one multi-path
 * write. Only after that write does it raise every other member's unreadCount, in a separate
 * transaction on the topic's members. sendContactMessage first creates the private chat through
 * GroupTasks when the chat's info node is absent.
 */
package co.welnevo.nelson.server;

import co.welnevo.nelson.server.TaskWorkers.Task;
import co.welnevo.nelson.server.TaskWorkers.TaskException;

import com.google.firebase.database.LocalDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the backend's message and live-location tasks (see TaskWorkers): sendMessage,
 * sendContactMessage, like, unlike, updateSnapView, startLiveLocation and endLiveLocation.
 */
final class MessageTasks {

    /** A mention tag in a message's text, {@code <@objectId|fullName>}, as the app writes it. */
    private static final Pattern MENTION = Pattern.compile("<@(\\w+)\\|([\\w\\s]+)>");

    /**
     * The value of a message's "mentions" child when its text mentions someone. The app lists a
     * topic's mentions by that child's string value between "a" and "z", for every viewer alike,
     * so a fixed marker in that range is all it needs.
     */
    private static final String MENTIONED = "mentioned";

    private MessageTasks() {
    }

    /** {chatID, threadName, messagePayload {info, poll}}: the message under its key, info.uuid. */
    static void sendMessage(Task task) {
        String chatId = task.key("chatID");
        String thread = task.key("threadName");
        String chat = task.memberChat(chatId);
        task.threadInfo(chat, thread);
        Map<String, Object> payload = payload(task);
        Object key = Task.asMap(payload.get("info")).get("uuid");
        if (!(key instanceof String) || !Task.isKey((String) key)) {
            throw new TaskException("sendMessage: messagePayload.info.uuid is missing");
        }
        deliver(task, chat, thread, (String) key, payload);
    }

    /**
     * {otherUserID, messagePayload}: the message goes to topic "main" of the two users' private
     * chat, "private-<id>-<id>" (ids in order), which is made on first use: C(c)/info {type
     * "private"}, both as members of it and of its main topic.
     */
    static void sendContactMessage(Task task) {
        String other = task.key("otherUserID");
        if (other.equals(task.userID)) {
            throw new TaskException("sendContactMessage: otherUserID is the caller");
        }
        List<String> users = Arrays.asList(task.userID, other);
        String chatId = task.userID.compareTo(other) < 0
                ? "private-" + task.userID + "-" + other : "private-" + other + "-" + task.userID;
        String chat = Task.chatPath(chatId);
        Map<String, Object> payload = payload(task);
        if (task.db.get(chat + "/info") == null) {
            Map<String, Object> updates = new HashMap<>();
            updates.put(chat + "/info", Task.map("type", "private"));
            for (String user : users) {
                GroupTasks.addMember(task, updates, chatId, chat, user);
            }
            GroupTasks.addTopic(task, updates, chatId, chat, "main", null, null, true, users);
            task.write(updates);
        }
        deliver(task, task.memberChat(chatId), "main", task.db.pushKey(), payload);
    }

    /** like / unlike {chatID, threadName, messageID}: sets or removes likes/likes/<uid>. */
    static void like(Task task, boolean like) {
        String message = message(task);
        task.db.set(message + "/likes/likes/" + task.userID, like ? true : null);
    }

    /** {chatID, threadName, messageID}: snapViews/<uid> = the time the snap was viewed. */
    static void updateSnapView(Task task) {
        String message = message(task);
        task.db.set(message + "/snapViews/" + task.userID, task.now);
    }

    /**
     * {chatID, threadName, duration in hours (check)}: liveLocation/<t>/info {requesterID,
     * expiration} and a "live location on" message.
     */
    static void startLiveLocation(Task task) {
        String chatId = task.key("chatID");
        String thread = task.key("threadName");
        String chat = task.memberChat(chatId);
        task.threadInfo(chat, thread);
        Object duration = task.data.get("duration");
        if (!(duration instanceof Number) || ((Number) duration).longValue() <= 0) {
            throw new TaskException("startLiveLocation: duration is missing");
        }
        Map<String, Object> updates = new HashMap<>();
        updates.put(chat + "/liveLocation/" + thread + "/info", Task.map("requesterID", task.userID,
                "expiration", task.now + ((Number) duration).longValue() * 3600000L));
        task.systemMessage(updates, chat, thread, 1);
        task.write(updates);
    }

    /**
     * {chatID, threadName}: ends the topic's live location (liveLocation/<t> and every member's
     * location access for it) with a "live location off" message if one was on.
     */
    static void endLiveLocation(Task task) {
        String chatId = task.key("chatID");
        String thread = task.key("threadName");
        String chat = task.memberChat(chatId);
        task.threadInfo(chat, thread);
        Map<String, Object> updates = new HashMap<>();
        if (task.db.get(chat + "/liveLocation/" + thread + "/info") != null) {
            task.systemMessage(updates, chat, thread, 2);
        }
        updates.put(chat + "/liveLocation/" + thread, null);
        for (String member : task.chatMembers(chat)) {
            updates.put("v1/users/" + member + "/location/access/" + chatId + "/" + thread, null);
        }
        task.write(updates);
    }

    /**
     * Writes the message at messages/<t>/<key>: its info with createdAt = now and the caller as
     * userId, a new poll, "mentions"; the media, locations or polls index entry; the topic's
     * last-message fields; one more unread for each other member of the topic.
     */
    private static void deliver(Task task, String chat, final String thread, String key,
                                Map<String, Object> payload) {
        Map<String, Object> info = new HashMap<>(Task.asMap(payload.get("info")));
        info.put("createdAt", task.now);
        info.put("userId", task.userID);
        if (!(info.get("userName") instanceof String)) {
            info.put("userName", task.name(task.userID));
        }
        if (!(info.get("userProfileURL") instanceof String)) {
            info.put("userProfileURL", task.profile(task.userID, "profileURL"));
        }
        Object text = info.get("text");
        Map<String, Object> message = new HashMap<>();
        message.put("info", info);
        Map<String, Object> updates = new HashMap<>();
        if (payload.get("poll") != null) {
            Map<String, Object> poll = Task.asMap(payload.get("poll"));
            message.put("poll", PollTasks.newPoll(task, poll.get("expiration"),
                    Task.asMap(poll.get("options")).values()));
            updates.put(chat + "/polls/" + key, thread);
        }
        if (text instanceof String && MENTION.matcher((String) text).find()) {
            message.put("mentions", MENTIONED);
        }
        updates.put(chat + "/messages/" + thread + "/" + key, message);
        Object type = info.get("type");
        long typeValue = type instanceof Number ? ((Number) type).longValue() : 1;
        if (typeValue == 2 || typeValue == 3) {
            updates.put(chat + "/media/" + key, thread);
        } else if (typeValue == 4) {
            updates.put(chat + "/locations/" + key, thread);
        }
        String threadInfo = chat + "/threads/" + thread + "/info/";
        updates.put(threadInfo + "lastMessage", text);
        updates.put(threadInfo + "luID", task.userID);
        updates.put(threadInfo + "luDisplayName", info.get("userName"));
        updates.put(threadInfo + "luProfileURL", info.get("userProfileURL"));
        updates.put(threadInfo + "lastUpdated", task.now);
        task.write(updates);

        final String sender = task.userID;
        task.db.transact(chat + "/threads/" + thread + "/members", new LocalDatabase.Transform() {
            @Override
            public Object apply(Object current) {
                Map<String, Object> members = Task.asMap(current);
                for (Map.Entry<String, Object> member : members.entrySet()) {
                    if (!member.getKey().equals(sender)) {
                        Map<String, Object> state = new HashMap<>(Task.asMap(member.getValue()));
                        Object unread = state.get("unreadCount");
                        state.put("unreadCount", (unread instanceof Number ? ((Number) unread).longValue() : 0) + 1);
                        member.setValue(state);
                    }
                }
                return members.isEmpty() ? null : members;
            }
        });
    }

    private static Map<String, Object> payload(Task task) {
        Map<String, Object> payload = Task.asMap(task.data.get("messagePayload"));
        if (!(payload.get("info") instanceof Map)) {
            throw new TaskException(task.type + ": messagePayload.info is missing");
        }
        return payload;
    }

    /** The path of the task's message {chatID, threadName, messageID}, checked. */
    static String message(Task task) {
        String chatId = task.key("chatID");
        String thread = task.key("threadName");
        String chat = task.memberChat(chatId);
        return task.message(chat, thread, task.key("messageID"));
    }
}
