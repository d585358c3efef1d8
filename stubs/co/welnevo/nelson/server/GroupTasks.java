/*
 * Builds each group task's writes as one map from database path to value, where null means
 * removal, and passes the map to task.write once at the end. A failed check throws TaskException
 * before that write is made. createGroup, addGroupMembers and createThread share addMember,
 * addTopic, joinTopic and invite to build the same entries. watchTopicMembers instead nests
 * child-added observers on chats, their topics and topic members, and writes a user's topic-list
 * entry directly.
 */
package co.welnevo.nelson.server;

import co.welnevo.nelson.server.TaskWorkers.Task;
import co.welnevo.nelson.server.TaskWorkers.TaskException;

import com.google.firebase.database.LocalDatabase;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the backend's group and topic tasks (see TaskWorkers): createGroup,
 * addGroupMembers, createThread and deleteThread, and the topic list entry of a member who joins.
 * C(c) is the chat's path (Task.chatPath).
 */
final class GroupTasks {

    private GroupTasks() {
    }

    /**
     * {chatID, groupName, threadNames {topic: {emoji}}, members, numbers}: C(c)/info {name, type},
     * members (the caller too) and their users/<u>/groups, pendingMembers for the numbers, each
     * topic as a main topic every member is on, and an activity entry.
     */
    static void createGroup(Task task) {
        String chatId = task.key("chatID");
        String groupName = task.string("groupName");
        String chat = Task.chatPath(chatId);
        if (task.db.get(chat) != null) {
            throw new TaskException("createGroup: chat " + chatId + " already exists");
        }
        Set<String> members = new LinkedHashSet<>();
        members.add(task.userID);
        members.addAll(task.strings("members"));
        Map<String, Object> updates = new HashMap<>();
        updates.put(chat + "/info", Task.map("name", groupName, "type", "group"));
        for (String member : members) {
            addMember(task, updates, chatId, chat, member);
        }
        invite(task, updates, chat);
        for (Map.Entry<String, Object> topic : Task.asMap(task.data.get("threadNames")).entrySet()) {
            addTopic(task, updates, chatId, chat, topic.getKey(),
                    Task.asMap(topic.getValue()).get("emoji"), null, true, members);
        }
        task.activity(updates, chat, task.name(task.userID) + " created the group " + groupName);
        task.write(updates);
    }

    /**
     * {chatID, members, numbers}: the new members join the chat and its main topics; the numbers
     * become pending members; one activity entry per person.
     */
    static void addGroupMembers(Task task) {
        String chatId = task.key("chatID");
        String chat = task.memberChat(chatId);
        Collection<String> existing = task.chatMembers(chat);
        Map<String, Object> updates = new HashMap<>();
        for (String member : task.strings("members")) {
            if (existing.contains(member)) {
                continue;
            }
            addMember(task, updates, chatId, chat, member);
            for (Map.Entry<String, Object> thread : Task.asMap(task.db.get(chat + "/threads")).entrySet()) {
                if (Boolean.TRUE.equals(Task.asMap(Task.asMap(thread.getValue()).get("info")).get("isMain"))) {
                    joinTopic(task, updates, chatId, chat, thread.getKey(), member);
                }
            }
            task.activity(updates, chat, task.name(task.userID) + " added " + task.name(member));
        }
        invite(task, updates, chat);
        task.write(updates);
    }

    /**
     * {chatID, threadName, members, expiration, emoji}: threads/<t>/info and members (those of the
     * given ids that are chat members, and the caller), their users/<u>/threads lists, a "topic
     * created" message and an activity entry.
     */
    static void createThread(Task task) {
        String chatId = task.key("chatID");
        String thread = task.key("threadName");
        String chat = task.memberChat(chatId);
        if (task.db.get(chat + "/threads/" + thread) != null) {
            throw new TaskException("createThread: topic " + thread + " already exists");
        }
        Collection<String> chatMembers = task.chatMembers(chat);
        Set<String> members = new LinkedHashSet<>();
        members.add(task.userID);
        for (String member : task.strings("members")) {
            if (chatMembers.contains(member)) {
                members.add(member);
            }
        }
        Map<String, Object> updates = new HashMap<>();
        addTopic(task, updates, chatId, chat, thread, task.data.get("emoji"), task.data.get("expiration"),
                false, members);
        task.activity(updates, chat, task.name(task.userID) + " created #" + thread);
        task.write(updates);
    }

    /**
     * {chatID, threadName}: by the topic's creator, not for a main topic. Removes the topic, its
     * messages, mutes, typing flags, live location, index entries and every member's list entry
     * and location access for it; adds an activity entry.
     */
    static void deleteThread(Task task) {
        String chatId = task.key("chatID");
        String thread = task.key("threadName");
        String chat = task.memberChat(chatId);
        Map<String, Object> info = task.threadInfo(chat, thread);
        if (!task.userID.equals(info.get("creatorID"))) {
            throw new TaskException("deleteThread: only the creator of #" + thread + " can delete it");
        }
        if (Boolean.TRUE.equals(info.get("isMain"))) {
            throw new TaskException("deleteThread: #" + thread + " is the group's main topic");
        }
        Map<String, Object> updates = new HashMap<>();
        for (String node : new String[] {"threads", "messages", "muted", "typing", "liveLocation"}) {
            updates.put(chat + "/" + node + "/" + thread, null);
        }
        for (String index : new String[] {"media", "locations", "polls"}) {
            for (Map.Entry<String, Object> entry : Task.asMap(task.db.get(chat + "/" + index)).entrySet()) {
                if (thread.equals(entry.getValue())) {
                    updates.put(chat + "/" + index + "/" + entry.getKey(), null);
                }
            }
        }
        for (String member : task.chatMembers(chat)) {
            updates.put("v1/users/" + member + "/threads/" + chatId + "/" + thread, null);
            updates.put("v1/users/" + member + "/location/access/" + chatId + "/" + thread, null);
        }
        task.activity(updates, chat, task.name(task.userID) + " deleted #" + thread);
        task.write(updates);
    }

    /** Adds a topic with its "topic created" message; members join it. */
    static void addTopic(Task task, Map<String, Object> updates, String chatId, String chat, String topic,
                         Object emoji, Object expiration, boolean main, Collection<String> members) {
        if (!Task.isKey(topic)) {
            throw new TaskException(task.type + ": topic name is not a valid key: " + topic);
        }
        updates.put(chat + "/threads/" + topic + "/info", Task.map("displayName", topic, "emoji", emoji,
                "lastUpdated", task.now, "expiration", expiration, "isMain", main, "creatorID", task.userID));
        for (String member : members) {
            joinTopic(task, updates, chatId, chat, topic, member);
        }
        task.systemMessage(updates, chat, topic, 4);
    }

    /**
     * A user who becomes a member of a topic by writing their own member node (the app's Join)
     * gets the topic on their users/<u>/threads/<c> list, with the topic's lastUpdated, where the
     * list has no entry for it yet.
     */
    static void watchTopicMembers(final LocalDatabase db) {
        db.observeChildAdded("v1/chats", new LocalDatabase.ChildAddedObserver() {
            @Override
            public void onChildAdded(final String chatId, Object chat) {
                db.observeChildAdded("v1/chats/" + chatId + "/threads", new LocalDatabase.ChildAddedObserver() {
                    @Override
                    public void onChildAdded(final String topic, Object thread) {
                        final String path = "v1/chats/" + chatId + "/threads/" + topic;
                        db.observeChildAdded(path + "/members", new LocalDatabase.ChildAddedObserver() {
                            @Override
                            public void onChildAdded(String user, Object member) {
                                Object lastUpdated = db.get(path + "/info/lastUpdated");
                                String entry = "v1/users/" + user + "/threads/" + chatId + "/" + topic;
                                if (lastUpdated != null && db.get(entry) == null) {
                                    db.set(entry, Task.map("lastUpdated", lastUpdated));
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /** Makes the user a member of the chat, on its users/<u>/groups list. */
    static void addMember(Task task, Map<String, Object> updates, String chatId, String chat, String user) {
        if (!Task.isKey(user)) {
            throw new TaskException(task.type + ": member id is not a valid key: " + user);
        }
        updates.put(chat + "/members/" + user, true);
        updates.put("v1/users/" + user + "/groups/" + chatId, true);
    }

    /** Makes the user a member of the topic, on its users/<u>/threads/<c> list. */
    private static void joinTopic(Task task, Map<String, Object> updates, String chatId, String chat,
                                  String topic, String user) {
        updates.put(chat + "/threads/" + topic + "/members/" + user, Task.map("unreadCount", 0L));
        updates.put("v1/users/" + user + "/threads/" + chatId + "/" + topic, Task.map("lastUpdated", task.now));
    }

    /**
     * The task's numbers become pendingMembers/<number> {invitedBy, displayName (the number, which
     * the app looks up in the phone book), timestamp}, each with an activity entry.
     */
    private static void invite(Task task, Map<String, Object> updates, String chat) {
        for (String number : task.strings("numbers")) {
            String key = number.replaceAll("[./#$\\[\\]]", "");
            if (key.isEmpty()) {
                continue;
            }
            updates.put(chat + "/pendingMembers/" + key,
                    Task.map("invitedBy", task.userID, "displayName", number, "timestamp", task.now));
            task.activity(updates, chat, task.name(task.userID) + " invited " + number);
        }
    }
}
