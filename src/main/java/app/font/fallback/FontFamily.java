/*
 * Holds up to four font file paths of one family, in slots indexed by the style flags read from
 * each file. It picks the closest available file for a requested style. The style must lie in 0 to
 * 3, or indexing throws.
 */
package app.font.fallback;

import com.fenlerel.remote.FontUtilsRemote;

import java.io.IOException;

public class FontFamily {
    private String[] files;

    public FontFamily() {
        files = new String[4];
    }

    public void add(String file) {
        try {
            int styleFlags = FontUtilsRemote.getStyleFlags(file);
            // A later file with the same style flags is ignored, so the first file seen for a slot
            // wins.
            if (files[styleFlags] == null) {
                files[styleFlags] = file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isEmpty() {
        return firstFont() == null;
    }

    public String getFont(int style) {
        String font = files[style];
        // return analog is this is not found
        if (font == null) {
            // Flipping bit value 2 gives the paired slot. For example, style 3 tries slot 1, and
            // style 0 tries slot 2.
            font = files[style ^ 2];
        }
        // return just the first font if this is not found
        if (font == null) {
            // Falling back to the first filled slot means a non-empty family always returns some
            // path.
            font = firstFont();
        }
        return font;
    }

    public String firstFont() {
        String font = null;
        for (int i = 0; i < files.length; ++i) {
            if (files[i] != null) {
                font = files[i];
                break;
            }
        }
        return font;
    }
}
