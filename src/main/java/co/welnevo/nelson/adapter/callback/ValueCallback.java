package co.welnevo.nelson.adapter.callback;

/**
 * Callback receiving a value.
 *
 * @param <T> The type of the value
 */
public interface ValueCallback<T> {

    /**
     * Handle the given value.
     *
     * @param value The value to handle
     */
    void accept(T value);
}
