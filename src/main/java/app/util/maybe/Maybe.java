package app.util.maybe;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class allows describing presence of data
 * but does not enforce use of null checks
 * <p>
 * Internally it uses java's iteration interfaces,
 * so you can use it in for-each loop.
 */
public abstract class Maybe<T> implements Iterable<T> {

    /**
     * Wraps value into Maybe instance,
     * no validation is made.
     *
     * @return Some instance
     */
    public static <S> Maybe<S> of(S value) {
        // A null value still yields Some, which counts as present.
        return new Some<S>(value);
    }

    public static <S> Maybe<S> none() {
        return new None<S>();
    }

    public Iterator<T> iterator() {
        // Iteration goes through toList, so a Some holding null yields one null element.
        return toList().iterator();
    }

    /**
     * Converts the content to a list,
     * empty when there is no value
     */
    public abstract List<T> toList();

    /**
     * Safely take the value
     * by useing callback
     */
    public abstract void ifPresent(Consumer<T> c);

    public static class Some<T> extends Maybe<T> {
        final private T value;

        public Some(T value) {
            super();
            this.value = value;
        }

        @Override
        public void ifPresent(Consumer<T> c) {
            // Always calls the consumer, even when the wrapped value is null.
            c.accept(get());
        }

        public T get() {
            return value;
        }

        public String toString() {
            return String.format("Some(%s)", get().toString());
        }

        @Override
        public List<T> toList() {
            return Collections.singletonList(get());
        }
    }

    public static class None<T> extends Maybe<T> {
        @Override
        public List<T> toList() {
            // Shared immutable empty list, so adding to it throws.
            return Collections.emptyList();
        }

        @Override
        public void ifPresent(Consumer<T> c) {
        }

        public String toString() {
            return "None";
        }
    }
}
