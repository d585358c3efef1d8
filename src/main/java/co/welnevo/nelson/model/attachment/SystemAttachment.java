/*
 * Holds an actor name, a topic name and an integer event type under attachment type 8.
 * getDescription turns these into display text through Android string resources. getLabel returns
 * the field, which is set to null at its declaration. Equality and hashing use only the event type
 * and the actor name, so the topic name is not compared.
 */
package co.welnevo.nelson.model.attachment;

import android.content.Context;

import co.welnevo.nelson.R;

import java.util.Map;

/*
System message attachment holds the event type and metadata.
 */
public class SystemAttachment extends Attachment {
    private final String actorName;
    private final String topicName;
    private final String label = null;
    private final int eventType;

    public SystemAttachment(String actorName, String topicName, int eventType) {
        // system event attachment type
        super(8);
        this.actorName = actorName;
        this.topicName = topicName;
        this.eventType = eventType;
    }

    @Override
    public void toMap(Map<String, Object> map) {
    }

    public String getLabel() {
        return label;
    }

    public boolean isTopicEvent() {
        // Event types 4 and 5 both count as topic events, though getDescription has text for type
        // 4 only and returns null for type 5.
        return eventType == 4 || eventType == 5;
    }

    public CharSequence getDescription(Context context) {
        final String label;
        switch (eventType) {
            case 1:
                label = context.getString(R.string.n_turned_live_location_on, actorName);
                break;
            case 2:
                label = context.getString(R.string.n_turned_live_location_off, actorName);
                break;
            case 3:
                label = context.getString(R.string.live_location_expired);
                break;
            case 4:
                // topicName must be non-null for event type 4. The literal "main" selects a text
                // that does not include the actor name.
                if (topicName.equals("main")) {
                    label = context.getString(R.string.this_topic_is_for_aimless_banter);
                } else {
                    label = context.getString(R.string.s_created_this_topic, actorName);
                }
                break;
            case 6:
                label = context.getString(R.string.s_attached_poll_to_the_message, actorName);
                break;
            // Type 5 and any unlisted value give null, so callers must handle a missing
            // description.
            default:
                label = null;
                break;
        }
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SystemAttachment that = (SystemAttachment) o;
        if (eventType != that.eventType) return false;
        return actorName != null ? actorName.equals(that.actorName) : that.actorName == null;
    }

    @Override
    public int hashCode() {
        int result = actorName != null ? actorName.hashCode() : 0;
        result = 31 * result + eventType;
        return result;
    }
}
