/*
 * Stand-in for Google's sfntly (not served on Maven Central): makes the subset's version of some tables.
 */
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;

import java.io.IOException;
import java.util.Set;

public interface TableSubsetter {
    Set<Integer> tagsHandled();

    boolean tagHandled(int tag);

    /** Adds its tables to the builder; false when it had nothing to do (the tables are copied). */
    boolean subset(Subsetter subsetter, Font font, Font.Builder fontBuilder) throws IOException;
}
