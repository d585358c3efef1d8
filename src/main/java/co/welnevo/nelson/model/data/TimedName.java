/*
 * Pairs a name with a long timestamp. toString yields the bare name, so the object can be shown
 * directly wherever a string is displayed.
 */
package co.welnevo.nelson.model.data;

public class TimedName {

    private final String name;

    private final long timestamp;

    public TimedName(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return name;
    }
}
