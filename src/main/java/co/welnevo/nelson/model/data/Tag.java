/*
 * Names a tag whose name can change after creation while its id stays fixed; toItem builds a
 * PollOption from the name current at that moment.
 */
package co.welnevo.nelson.model.data;

public class Tag {

    private final String id;
    private String name;

    public Tag(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        this.name = newName;
    }

    public PollOption toItem() {
        return new PollOption(0, this.name, this.id);
    }

    @Override public String toString() {
        return name;
    }

}
