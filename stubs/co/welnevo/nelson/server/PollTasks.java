/*
 * Builds and changes the poll node of a message. createPoll and MessageTasks.deliver both build a
 * poll with newPoll, which keeps only non-empty string titles under fresh push keys and turns a
 * non-numeric expiration into -1. vote, createVoteOption and changePollExpiration each pass their
 * change to changePoll, which runs it as a transaction on the message's poll path, so the checks
 * and the rewrite work on the current value. The poll helper rejects a missing poll. For votes and
 * new options it also rejects a poll whose expiration has passed.
 */
package co.welnevo.nelson.server;

import co.welnevo.nelson.server.TaskWorkers.Task;
import co.welnevo.nelson.server.TaskWorkers.TaskException;

import com.google.firebase.database.LocalDatabase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the backend's poll tasks (see TaskWorkers): createPoll, vote, createVoteOption and
 * changePollExpiration. A poll is messages/<t>/<m>/poll {meta {expiration (-1 = never),
 * creatorID, creationTimestamp}, options/<k> {title, voteCount}, votes/<uid> = option key}.
 */
final class PollTasks {

    private PollTasks() {
    }

    /**
     * {chatID, threadName, messageID, expiration, options [titles]}: attaches a poll to a message
     * that has none, with its polls index entry and a "poll attached" message.
     */
    static void createPoll(Task task) {
        String chatId = task.key("chatID");
        String thread = task.key("threadName");
        String messageId = task.key("messageID");
        String chat = task.memberChat(chatId);
        String message = task.message(chat, thread, messageId);
        if (task.db.get(message + "/poll") != null) {
            throw new TaskException("createPoll: message " + messageId + " already has a poll");
        }
        Map<String, Object> updates = new HashMap<>();
        updates.put(message + "/poll", newPoll(task, task.data.get("expiration"),
                Task.asMap(task.data.get("options")).values()));
        updates.put(chat + "/polls/" + messageId, thread);
        task.systemMessage(updates, chat, thread, 6);
        task.write(updates);
    }

    /**
     * {chatID, threadName, messageID, voteOption}: the caller's vote (votes/<uid>) moves to the
     * option, and both options' voteCount follow. Not on an expired poll.
     */
    static void vote(final Task task) {
        final String option = task.key("voteOption");
        changePoll(task, new LocalDatabase.Transform() {
            @Override
            public Object apply(Object current) {
                Map<String, Object> poll = poll(task, current, true);
                Map<String, Object> options = Task.asMap(poll.get("options"));
                if (!options.containsKey(option)) {
                    throw new TaskException("vote: unknown poll option " + option);
                }
                Map<String, Object> votes = Task.asMap(poll.get("votes"));
                Object previous = votes.get(task.userID);
                if (option.equals(previous)) {
                    return poll;
                }
                if (options.containsKey(previous)) {
                    count(Task.asMap(options.get(previous)), -1);
                }
                count(Task.asMap(options.get(option)), 1);
                votes.put(task.userID, option);
                poll.put("votes", votes);
                return poll;
            }
        });
    }

    /** {chatID, threadName, messageID, voteTitle}: a new option with no votes. Not on an expired poll. */
    static void createVoteOption(final Task task) {
        final String title = task.string("voteTitle");
        final String key = task.db.pushKey();
        changePoll(task, new LocalDatabase.Transform() {
            @Override
            public Object apply(Object current) {
                Map<String, Object> poll = poll(task, current, true);
                Map<String, Object> options = Task.asMap(poll.get("options"));
                options.put(key, Task.map("title", title, "voteCount", 0L));
                poll.put("options", options);
                return poll;
            }
        });
    }

    /**
     * {chatID, threadName, messageID, expiration ms or null}: by the poll's creator; null becomes
     * -1 (never), since a missing expiration reads as expired.
     */
    static void changePollExpiration(final Task task) {
        changePoll(task, new LocalDatabase.Transform() {
            @Override
            public Object apply(Object current) {
                Map<String, Object> poll = poll(task, current, false);
                Map<String, Object> meta = Task.asMap(poll.get("meta"));
                if (!task.userID.equals(meta.get("creatorID"))) {
                    throw new TaskException("changePollExpiration: only the poll's creator can change it");
                }
                meta.put("expiration", expiration(task.data.get("expiration")));
                poll.put("meta", meta);
                return poll;
            }
        });
    }

    /** A new poll node by the caller; titles must hold at least one title. */
    static Map<String, Object> newPoll(Task task, Object expiration, Collection<Object> titles) {
        Map<String, Object> options = new HashMap<>();
        for (Object title : titles) {
            if (title instanceof String && !((String) title).isEmpty()) {
                options.put(task.db.pushKey(), Task.map("title", title, "voteCount", 0L));
            }
        }
        if (options.isEmpty()) {
            throw new TaskException(task.type + ": the poll has no options");
        }
        return Task.map("meta", Task.map("expiration", expiration(expiration), "creatorID", task.userID,
                "creationTimestamp", task.now), "options", options);
    }

    private static long expiration(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : -1L;
    }

    /** Changes the task's message's poll at once. */
    private static void changePoll(Task task, LocalDatabase.Transform change) {
        task.db.transact(MessageTasks.message(task) + "/poll", change);
    }

    /** The current poll; fails if there is none or, when open is set, if it has expired. */
    private static Map<String, Object> poll(Task task, Object current, boolean open) {
        if (current == null) {
            throw new TaskException(task.type + ": the message has no poll");
        }
        Map<String, Object> poll = Task.asMap(current);
        long expiration = expiration(Task.asMap(poll.get("meta")).get("expiration"));
        if (open && expiration != -1L && task.now > expiration) {
            throw new TaskException(task.type + ": the poll has expired");
        }
        return poll;
    }

    private static void count(Map<String, Object> option, int change) {
        Object count = option.get("voteCount");
        option.put("voteCount", Math.max(0, (count instanceof Number ? ((Number) count).longValue() : 0) + change));
    }
}
