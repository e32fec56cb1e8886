package com.fenlerel.list;

import java.util.Arrays;

/**
 * A growable list of ints, without boxing.
 */
public class IntArrayList {
    private int[] values = new int[16];
    private int size;

    public void add(int value) {
        if (size == values.length) {
            // Doubling keeps adding in amortised constant time; the array starts at 16, so size *
            // 2 is never 0.
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public int get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        }
        return values[index];
    }

    public int size() {
        return size;
    }
}
