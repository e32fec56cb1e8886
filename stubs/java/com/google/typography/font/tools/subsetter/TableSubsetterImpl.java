/*
 * Stand-in for Google's sfntly (not served on Maven Central): a table subsetter's tags.
 */
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.data.WritableFontData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class TableSubsetterImpl implements TableSubsetter {
    protected final Set<Integer> tags;

    protected TableSubsetterImpl(Integer... tags) {
        this.tags = new HashSet<Integer>(Arrays.asList(tags));
    }

    @Override
    public Set<Integer> tagsHandled() {
        return tags;
    }

    @Override
    public boolean tagHandled(int tag) {
        return tags.contains(tag);
    }

    /** A changeable copy of the first length bytes of a table. */
    static WritableFontData copy(ReadableFontData data, int length) {
        byte[] bytes = new byte[length];
        data.readBytes(0, bytes, 0, length);
        return WritableFontData.createWritableFontData(bytes);
    }
}
