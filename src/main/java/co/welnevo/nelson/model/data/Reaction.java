/*
 * Pairs a reaction id with its emoji; toMap holds only the emoji, under "emoji", in a one-slot
 * ArrayMap, and leaves the id out.
 */
package co.welnevo.nelson.model.data;

import android.support.v4.util.ArrayMap;

import java.util.Map;

public class Reaction {

    private final String id;
    private final String emoji;

    public Reaction(String id, String emoji) {
        this.id = id;
        this.emoji = emoji;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new ArrayMap<>(1);
        map.put("emoji", this.emoji);
        return map;
    }

    public String getId() {
        return id;
    }

}
