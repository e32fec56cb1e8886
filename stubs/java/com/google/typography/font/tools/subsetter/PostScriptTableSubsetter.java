/*
 * Stand-in for Google's sfntly (not served on Maven Central): 'post' as version 3, without the
 * glyph names of the old numbering.
 */
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.sfntly.table.Table;

public class PostScriptTableSubsetter extends TableSubsetterImpl {
    public PostScriptTableSubsetter() {
        super(Tag.post);
    }

    @Override
    public boolean subset(Subsetter subsetter, Font font, Font.Builder fontBuilder) {
        Table post = font.getTable(Tag.post);
        if (post == null || subsetter.glyphMappingTable() == null || post.readFontData().length() < 32)
            return false;
        WritableFontData newPost = copy(post.readFontData(), 32);
        newPost.writeULong(0, 0x00030000);
        fontBuilder.newTableBuilder(Tag.post, newPost);
        return true;
    }
}
