package co.welnevo.nelson.adapter.callback;

/**
 * A listener for values.
 *
 * @param <T> The type of the value
 */
public interface ValueListener<T> {

    /**
     * Handle the given value.
     *
     * @param value The value to handle
     */
    void accept(T value);
}
