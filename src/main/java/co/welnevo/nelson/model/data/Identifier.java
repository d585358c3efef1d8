/*
 * Holds either a numeric or a string id; the int constructor leaves the string null and the string
 * constructor sets the number to 0.
 */
package co.welnevo.nelson.model.data;

public class Identifier {

    private final int numericId;
    private final String stringId;

    public Identifier(int id) {
        this.numericId = id;
        stringId = null;
    }

    public Identifier(String id) {
        this.numericId = 0;
        stringId = id;
    }

    public int getNumericId() {
        return numericId;
    }

    public String getStringId() {
        return stringId;
    }

}
