package co.welnevo.nelson.model.attachment;

import java.util.Map;

/*
 * Base class of the message attachments; holds the attachment type.
 */
public abstract class Attachment {
    /**
     * Type code set once by each subclass constructor, for example 4 for locations.
     */
    final int type;

    public Attachment(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public abstract void toMap(Map<String, Object> map);
}
