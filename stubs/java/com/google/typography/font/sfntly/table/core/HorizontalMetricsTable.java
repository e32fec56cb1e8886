/*
 * Stand-in for Google's sfntly (not served on Maven Central): the 'hmtx' table.
 */
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;

/**
 * numberOfHMetrics (advance, bearing) pairs, then bare bearings for the remaining glyphs, which
 * take the last advance. The count comes from 'hhea'; the font sets it when it is built.
 */
public class HorizontalMetricsTable extends Table {
    private int numberOfHMetrics;

    public HorizontalMetricsTable(Header header, ReadableFontData data) {
        super(header, data);
    }

    public void setNumberOfHMetrics(int numberOfHMetrics) {
        this.numberOfHMetrics = numberOfHMetrics;
    }

    public int advanceWidth(int glyphId) {
        return data.readUShort(4 * Math.min(glyphId, numberOfHMetrics - 1));
    }

    public int leftSideBearing(int glyphId) {
        if (glyphId < numberOfHMetrics)
            return data.readShort(4 * glyphId + 2);
        return data.readShort(4 * numberOfHMetrics + 2 * (glyphId - numberOfHMetrics));
    }
}
