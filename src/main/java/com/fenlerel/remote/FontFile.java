/*
 * Keeps one shared instance per font file path and works on the first font parsed from that file.
 * load must run before loadNames, readFontInfo, readAdvanceWidths or writeSubset, since those read
 * the parsed font. writeSubset releases the font, so another load is needed afterwards. loadNames
 * derives a PostScript name and decides from the OS/2 fsType bits whether the font may be used.
 * readFontInfo and readAdvanceWidths extract metrics for a 1000-unit em, and charToGlyph reads a
 * cache keyed by path rather than the loaded font.
 */
package com.fenlerel.remote;

import android.util.SparseIntArray;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.core.NameTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.sfntly.table.truetype.CompositeGlyph;
import com.google.typography.font.sfntly.table.truetype.Glyph;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;

import app.font.fallback.CMapCache;
import lib.pdf.util.FixedPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontFile {
    
    private Font font;
    private String postScriptName;
    private String path;
    
    /**
     * Created on the first forPath call; entries are only added, so a path's loaded font and name
     * persist between calls.
     */
    private static Map<String, FontFile> instances;
    
    public static FontFile forPath(String fontPath) {
        FontFile fontFile = null;
        if (instances == null)
            instances = new HashMap<String, FontFile>();
        else
            fontFile = instances.get(fontPath);
        if (fontFile == null) {
            fontFile = new FontFile();
            fontFile.path = fontPath;
            instances.put(fontPath, fontFile);
        }
        
        return fontFile;
    }
    
    public String getPostScriptName() {
        return postScriptName;
    }
    
    public void load() throws IOException {
        Font[] fonts;
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            fonts = FontFactory.getInstance().loadFonts(is);
            // A file that yields no fonts is reported as a read failure.
            if (fonts.length == 0)
                throw new IOException();
            // In a file holding several fonts, only the first is used.
            font = fonts[0];
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }      
    }
    
    private static final List<Character> reservedChars;
    
    static {
        // loadNames replaces these with 'u' plus the decimal code, for example '(' becomes u40 and
        // a space becomes u32.
        reservedChars = new ArrayList<Character>();
        
        reservedChars.add('(');
        reservedChars.add(')');
        reservedChars.add('{');
        reservedChars.add('}');
        reservedChars.add('[');
        reservedChars.add(']');
        reservedChars.add('<');
        reservedChars.add('>');
        reservedChars.add('%');
        reservedChars.add('/');
        reservedChars.add(' ');
    }
    
    private void normalizeName(boolean isPSName) {
        
        // Falls back to the file name without its extension, so /fonts/Foo-Bold.ttf gives
        // Foo-Bold; a name whose only dot is at index 0 is kept whole.
        if (postScriptName == null) {
            postScriptName = new File(path).getName();
            int idx = postScriptName.lastIndexOf('.');
            if (idx > 0)
                postScriptName = postScriptName.substring(0, idx);
        }

        if (!isPSName) {
            // Names not taken from the PostScript entry lose their spaces, keep only the low 7
            // bits of each char and stop at 29 characters.
            int maxLength = Math.min(postScriptName.length(), 63 - 34);
            
            StringBuilder s = new StringBuilder(maxLength);
            
            for (int i = 0, len = postScriptName.length(); i < len && s.length() < maxLength; i++) {
                char c = postScriptName.charAt(i);
                if (c != ' ')
                    s.append((char)(c & 0x7F));
            }
            
            postScriptName = s.toString();
        }
    }
    
    private String readName(NameTable.NameId nameId, NameTable nameTable) {
        for (int i = 0, count = nameTable.nameCount(); i < count; i++) {
            // Takes the first entry with this name ID whose string decodes, whatever its platform
            // or language.
            if (nameTable.nameId(i) == nameId.value()) {
                String str;
                if ((str = nameTable.name(i)) != null)
                    return str;
            }
        }
        return null;
    }
    
    public Boolean loadNames() {
        Boolean retFlag = false;
        OS2Table os2 = (OS2Table) font.getTable(Tag.OS_2);
        
        // Without an OS/2 table no name is read and the font is rejected.
        if (os2 == null)
            return retFlag;
        
        int flags = os2.fsTypeAsInt();
        
        boolean isPSName = false;
        
        try {
            NameTable nameTable;
            if ((nameTable = ((NameTable)font.getTable(Tag.name))) != null) {                
                if ((postScriptName = readName(NameTable.NameId.PostscriptName, nameTable)) != null) {
                    isPSName = true;
                } else
                    postScriptName = readName(NameTable.NameId.FullFontName, nameTable);                
                
                // If neither name entry exists, postScriptName is null and this loop throws; the
                // catch swallows it and normalizeName then uses the file name.
                for (Character c : reservedChars)
                    if (postScriptName.contains("" + c))
                        postScriptName = postScriptName.replace(c + "", "u" + (int)c);
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
        
        // Ignore the lowest flag bit
        flags = flags & ~0x1;

        normalizeName(isPSName);
        
        // only some flags are permitted
        if ((flags & ~0xE) == 0 && flags  != 0x2)
            retFlag = true;
        return retFlag;
    }
    
    public Integer charToGlyph(Integer unicode) {
        // Returns 0 when the cache holds no map for this path.
        CMap cmap = CMapCache.getInstance().get(path);
        if (cmap != null)
            return cmap.glyphId(unicode);
        return 0;
    }
    
    private final float scale(float value, float factor) {
        // Converts font units to a 1000-unit em; 1500 in a 2048-unit font gives about 732.4.
        return value * 1000 / factor;
    }

    private int toSignedShort(int unsigned) {
        // Sign-extends the low 16 bits, so 0xFF00 becomes -256.
        return (unsigned << 16) >> 16;
    }
    
    /**
     * Fills fontInfo with metrics from the head, post and OS/2 tables
     * and returns the font descriptor flags.
     */
    public int readFontInfo(Float[] fontInfo) {
        FontHeaderTable head = (FontHeaderTable)font.getTable(Tag.head);
        if (head != null) {
            // Slot 0 holds units per em and is the divisor for every later scale call, so without
            // a head table the caller must have set it. Slots 6 to 9 receive xMin, yMin, xMax and
            // yMax.
            fontInfo[0] = new Float(head.unitsPerEm());
            
            fontInfo[6] = scale(toSignedShort(head.xMin()), fontInfo[0]);
            fontInfo[7] = scale(toSignedShort(head.yMin()), fontInfo[0]);
            fontInfo[8] = scale(toSignedShort(head.xMax()), fontInfo[0]);
            fontInfo[9] = scale(toSignedShort(head.yMax()), fontInfo[0]);
        }
        
        PostScriptTable post = (PostScriptTable)font.getTable(Tag.post);
        
        // Bit 2 (value 4) is always set. Bit 0 marks fixed pitch, bit 6 italic, bit 1 family
        // classes 1 to 5 and 7, and bit 3 class 10.
        int s = 4;
        if (post != null) {
            // The italic angle is a 16.16 fixed-point value.
            fontInfo[1] = FixedPoint.toFloat(post.italicAngle(), 16);
            
            boolean fixedPitch = post.isFixedPitch();
            if (fixedPitch)
                s |= 1;
        }
        
        OS2Table os2 = (OS2Table)font.getTable(Tag.OS_2);
        if (os2 != null) {
            fontInfo[2] = scale(os2.sTypoAscender(), fontInfo[0]);
            fontInfo[3] = scale(os2.sTypoDescender(), fontInfo[0]);
            
            int styleFlags = os2.fsSelectionAsInt();
            
            if ((styleFlags & OS2Table.FsSelection.ITALIC.mask()) != 0)
                s |= 1 << 6;
            
            // The class ID is the high byte of sFamilyClass.
            int familyClass = (os2.sFamilyClass() >> 8) & 0xFF;

            if (familyClass > 0 && familyClass < 6 || familyClass == 7)
                s |= 1 << 1;
            
            if (familyClass == 10)
                s |= 1 << 3;

            float f2 = (float)os2.usWeightClass() / 65.0f;
            
            // Weight 400 gives (400/65)² + 50 ≈ 87.9, and 700 gives ≈ 166.0.
            fontInfo[5] = f2 * f2 + 50.0f;
            
            // Cap height exists only from OS/2 version 2; older tables reuse the ascender from
            // slot 2.
            if (os2.tableVersion() >= 2) {
                fontInfo[4] = scale(os2.sCapHeight(), fontInfo[0]);
            } else {
                fontInfo[4] = fontInfo[2];
            }
        }
        
        return s;
    }
    
    public float readAdvanceWidths(int[] destArray, SparseIntArray map) throws Exception {
        
        HorizontalMetricsTable hmtx = (HorizontalMetricsTable)font.getTable(Tag.hmtx);
        float upem = 1000;
        
        if (hmtx == null)
            throw new Exception();

        FontHeaderTable fht = (FontHeaderTable)font.getTable(Tag.head);
        if (fht != null)
            upem = fht.unitsPerEm();

        // Slot 0 always gets glyph 0's width. Map keys are glyph IDs and values are destination
        // slots, so destArray must be longer than the largest value.
        destArray[0] = hmtx.advanceWidth(0);
        
        for (int i = 0; i < map.size(); i++) {
            int glyphId = map.keyAt(i);
            
            destArray[map.valueAt(i)] = hmtx.advanceWidth(glyphId);
        }
  
        // Units per em, or 1000 without a head table, so the caller can scale the raw widths.
        return upem;
    }
    
    public void writeSubset(SparseIntArray map, OutputStream os)
            throws Exception {

        int glyphCount = map.size();
        // mapped[slot] = glyph ID, so the map {37→1, 52→2} gives [0, 37, 52], and slot 0 stays 0
        // unless some value is 0.
        int[] mapped = new int[glyphCount + 1];
        for (int i = 0; i < glyphCount; i++)
            mapped[map.valueAt(i)] = map.keyAt(i);
        
        // The capacity is doubled to leave room for the composite components appended below.
        List<Integer> newFixedGlyphs = new ArrayList<Integer>((glyphCount + 1) << 1);
        for (int i = 0; i < mapped.length; i++)
            newFixedGlyphs.add(mapped[i]);
        
        LocaTable loca =
                (LocaTable) font.getTable(Tag.loca);
        GlyphTable gtable =
                (GlyphTable) font.getTable(Tag.glyf);
        Glyph glyph;
        
        if (loca != null && gtable != null) {
            // Components added here are visited as well
            for (int i = 0; i < newFixedGlyphs.size(); i++) {
                int gId = newFixedGlyphs.get(i);
                glyph = gtable.glyph(loca.glyphOffset(gId),
                        loca.glyphLength(gId));
                
                // If glyph 52 is made of 40 and 37, then 40 gets map value 3 and is appended,
                // while 37 is skipped because it is already mapped.
                if (glyph != null && glyph.glyphType() == Glyph.GlyphType.Composite) {
                    CompositeGlyph compGlyph =
                            (CompositeGlyph) glyph;
                    int cc = compGlyph.numGlyphs();
                    
                    for (int k = 0; k < cc; k++) {
                        gId = compGlyph.glyphIndex(k);
                        
                        // SparseIntArray.get returns 0 for absent keys, so a glyph mapped to 0 is
                        // also treated as new. The caller's map gains the added components.
                        if (map.get(gId) == 0) {
                            map.put(gId, newFixedGlyphs.size());
                            newFixedGlyphs.add(gId);
                        }
                    }
                }
            }
        }
        
        // Subset errors are passed to the caller; the font is always dropped, so a later call needs
        // load() again, and the stream is always closed.
        try {
            // With the last argument false, the cmap table is removed from the subset.
            FontUtilsRemote.subsetFont(font, newFixedGlyphs, os, false);
        } finally {
            font = null;
            try {
                os.close();
            } catch (IOException ex) {
                // A close failure is rethrown wrapped, after the font has already been cleared.
                throw new Exception(ex);
            }
        }
    }
}
