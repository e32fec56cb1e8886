/*
 * Stand-in for com.gu:option (not served): just the members dirchooser 3.2 calls.
 */
package com.gu.option;

/** A value that may be absent. */
public final class Option<T> {
    private static final Option<Object> NONE = new Option<Object>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /** The option of a value, none for null. */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public static <T> Option<T> some(T value) {
        if (value == null)
            throw new NullPointerException("some(null)");
        return new Option<T>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    /** The value; throws when there is none. */
    public T get() {
        if (value == null)
            throw new IllegalStateException("get() on none");
        return value;
    }

    /** Runs the action on the value, if there is one. */
    public void foreach(UnitFunction<T> action) {
        if (value != null)
            action.apply(value);
    }
}
