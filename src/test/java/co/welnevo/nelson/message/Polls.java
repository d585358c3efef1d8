/*
 * Gives poll tests a group with a fixed name, posts plain or poll messages through the sendMessage
 * task, reads an option's key back from the database, and waits on or walks up views. post and
 * optionKey meet on the message key: post returns it, and optionKey reads the options stored under
 * it. The class holds no state and cannot be instantiated.
 */
package co.welnevo.nelson.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.welnevo.nelson.AppDriver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the poll tests share: a group with one topic made as the app makes it (task createGroup),
 * a message or poll that a member posts as their app does (task sendMessage), a poll option's key
 * as the database holds it, and the rows of a list.
 */
public final class Polls {

    private Polls() {
    }

    /** A new group "Walkers" of userId and the members with the one topic; returns its id. */
    public static String group(String userId, String topic, String... members) {
        return AppDriver.group(userId, "Walkers", topic, members);
    }

    /**
     * Posts text as userId in the topic, as a poll with the options ending at expiration when
     * there are options; returns the message's key.
     */
    public static String post(String userId, String chat, String topic, String text, long expiration,
                              String... options) {
        // The push key under v1 only serves as a unique uuid and message key; getting a push key
        // writes nothing.
        String key = AppDriver.ref("v1").push().getKey();
        Map<String, Object> info = new HashMap<>();
        // Type 99 when options are given and 1 otherwise; with no options, no poll map is sent and
        // expiration is ignored.
        info.put("type", options.length > 0 ? 99 : 1);
        info.put("text", text);
        info.put("uuid", key);
        Map<String, Object> payload = new HashMap<>();
        payload.put("info", info);
        if (options.length > 0) {
            Map<String, Object> poll = new HashMap<>();
            poll.put("expiration", expiration);
            // Options are sent as a plain list of titles, yet optionKey reads them back as a map
            // keyed per option and searches it by title.
            poll.put("options", Arrays.asList(options));
            payload.put("poll", poll);
        }
        AppDriver.task(userId, "sendMessage", "chatID", chat, "threadName", topic, "messagePayload", payload);
        return key;
    }

    /** The key of the poll option with the title. */
    public static String optionKey(String chat, String topic, String message, String title) {
        Map<?, ?> options = (Map<?, ?>) AppDriver.value("v1/chats/" + chat + "/messages/" + topic + "/"
                + message + "/poll/options");
        // The first option whose title matches wins; when none matches, the test fails with an
        // AssertionError instead of getting null.
        for (Map.Entry<?, ?> option : options.entrySet()) {
            if (title.equals(((Map<?, ?>) option.getValue()).get("title"))) {
                return (String) option.getKey();
            }
        }
        throw new AssertionError("No option " + title);
    }

    /** Waits until a view under root shows the text. */
    public static void shows(final View root, final String text) {
        AppDriver.runUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.textView(root, text) != null;
            }
        });
    }

    /** The list row that holds the view. */
    public static View rowOf(View view) {
        // Climbs parents until it reaches the direct child of a RecyclerView, so the view must sit
        // inside a list.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
