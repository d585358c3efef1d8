/*
 * Names a category and the options it offers. toString returns the name, so the object can be
 * shown wherever its string form is used.
 */
package co.welnevo.nelson.model.data;

public class Category {

    private final String name;
    private final CategoryOption[] options;

    public Category(String name, CategoryOption[] options) {
        this.name = name;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array itself, so a caller's edits change this category's options.
     */
    public CategoryOption[] getOptions() {
        return options;
    }

    @Override public String toString() {
        return name;
    }

    /**
     * A key and label pair, of which only the key has a getter.
     */
    public static class CategoryOption {
        private final String key;
        private final String label;

        public CategoryOption(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getKey() {
            return key;
        }
    }

}
