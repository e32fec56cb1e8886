/*
 * Single-method callback that receives a value, as Maybe.ifPresent uses it.
 */
package app.util.maybe;

public interface Consumer<T> {
    public void accept(T t);
}
