/*
 * Stand-in for com.gu:option (not served): the one interface dirchooser implements.
 */
package com.gu.option;

/** An action on a value, with no result. */
public interface UnitFunction<T> {
    void apply(T value);
}
