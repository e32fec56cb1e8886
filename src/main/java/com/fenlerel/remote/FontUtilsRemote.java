package com.fenlerel.remote;

import android.os.Environment;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.data.FontInputStream;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.tools.subsetter.HintStripper;
import com.google.typography.font.tools.subsetter.RenumberingSubsetter;
import com.google.typography.font.tools.subsetter.Subsetter;
import com.google.typography.font.tools.subsetter.TableSubsetter;

import app.cache.Flags;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that read the sfnt table directory of a font file and subset fonts with sfntly.
 */
public class FontUtilsRemote {
    
    public static String fontDirectory;
    
    static {
        // Falls back to the usual system font path when the platform gives no root directory.
        File file = Environment.getRootDirectory();
        if (file == null)
            fontDirectory = "/system/fonts/";
        else
            fontDirectory = file.getPath() + "/fonts/";
    }
    
    /**
     * Expects the stream at offset 0: the 12-byte sfnt header is 4 bytes of version, a 2-byte
     * table count and 6 bytes of search fields. Returns null when no record has the tag.
     */
    private static Header findTableRecord(int tag, FontInputStream data) throws IOException {
        data.skip(4); // Skip 4 bytes for sfnt_version
        
        final int numTables = data.readUShort();
        
        data.skip(6); // Skip searchRange, entrySelector and rangeShift
        
        Header tableRecord = null;
        for (int i = 0; i < numTables; i++) {
            int tableTag = data.readULongAsInt();
            if (tableTag == tag) {
                final long checkSum = data.readULong();
                final int offset = data.readULongAsInt();
                final int length = data.readULongAsInt();
                tableRecord = new Header(tableTag, checkSum, offset, length);
                break;
            }
            
            // Each table record is 16 bytes; the tag has been read, so the other 12 are skipped.
            data.skip(12);
        }
        
        return tableRecord;
    }
    
    /**
     * Opens the file, reads one table and closes the stream; throws FontDataNotFoundException when
     * the tag is absent.
     */
    public static Table loadTable(int tag, String fontFilePath)
            throws IOException {
        Table table;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        
        try {
            fis = new FileInputStream(fontFilePath);
            bis = new BufferedInputStream(fis, 1024);
            
            table = readTable(tag, bis);
        } finally {
            // Closing the buffered stream also closes the file stream, so only one of them is
            // closed.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                if (fis != null)
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return table;
    }
    
    /**
     * Same open-and-close pattern as loadTable, but for the cmap table with a larger buffer.
     */
    public static CMap loadCMap(String fontFilePath) throws IOException {
        CMap cmap = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        
        try {
            fis = new FileInputStream(fontFilePath);
            bis = new BufferedInputStream(fis, 4096);
            
            cmap = readCMap(bis);
            
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (fis != null)
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return cmap;
    }

    /**
     * Moves the given stream to the position where the named table begins.
     * @param tableRecord Table record of the table we want to seek to.
     * @param data Font stream in which to seek.
     * @return true if the table is present.
     * @throws IOException If the stream fails to skip.
     */
    private static boolean seekToTable(Header tableRecord, FontInputStream data) throws IOException {
        // The table exists
        if (tableRecord != null) {
            // Calculate the relative offset
            long offset = tableRecord.offset() - data.position();
            
            // Offsets are absolute while the stream only moves forward; a table lying before the
            // current position counts as not found.
            if (offset >= 0) {
                data.skip(offset);
                return true;
            }           
        }
        return false;
    }
    
    /**
     * Reads the bold (1) and italic (2) style flags from the OS/2 table,
     * falling back to the head table when there is no OS/2 table.
     */
    public static int getStyleFlags(String fontPath) throws IOException {
        // Bit 1 means bold, bit 2 means italic.
        int res = 0;
        // Load the OS/2 table from the font
        try {
            OS2Table os2Table =
                    (OS2Table) loadTable(Tag.OS_2, fontPath);
            int styleFlags = os2Table.fsSelectionAsInt();
            if ((styleFlags & OS2Table.FsSelection.BOLD.mask()) != 0)
                res |= 1;
            if ((styleFlags & OS2Table.FsSelection.ITALIC.mask()) != 0)
                res |= 2;        
        } catch (FontDataNotFoundException e) {
            // Only reached when the font has no OS/2 table; the head macStyle bits give the same
            // two styles.
            FontHeaderTable head =
                    (FontHeaderTable) loadTable(Tag.head, fontPath);
            
            int styleFlags = head.macStyleAsInt();
            
            if ((styleFlags & FontHeaderTable.MacStyle.Bold.mask()) != 0)
                res |= 1;
            if ((styleFlags & FontHeaderTable.MacStyle.Italic.mask()) != 0)
                res |= 2;        
        }
        return res;
    }
    
    /**
     * Reads cmap table from a TTF font.
     * @param in InputStream of a TTF file.
     * @return CMap of the TTF.
     * @throws IOException If the stream fails to read.
     */
    public static CMap readCMap(InputStream in) throws IOException {
        // Locate and read the CMap table; readTable throws when there is none
        CMapTable cmapTable = (CMapTable) readTable(Tag.cmap, in);
        // We found the table, read the Unicode cmap from it
        CMap cmap = cmapTable.cmap(CMapTable.CMapId.WINDOWS_UCS4);
        if (cmap == null)
            cmap = cmapTable.cmap(CMapTable.CMapId.WINDOWS_BMP);
        if (cmap != null)
            return cmap;
        // Also thrown when the table is present but has no Unicode cmap.
        throw new FontDataNotFoundException();
    }
    
    /**
     * Reads the given table from a font stream.
     * @param tag The table to read tag
     * @param in InputStream of a TTF file.
     * @return The table.
     * @throws IOException If the stream fails to read.
     */
    public static Table readTable(int tag, InputStream in)
            throws IOException {
        FontInputStream data = new FontInputStream(in);
        // Try to locate the desired table
        Header table = findTableRecord(tag, data);
        if (seekToTable(table, data)) {
            // We found the table, copy it into a writable buffer
            int tableLength = table.length();
            // The table bytes are copied into a buffer of exactly the length from the table record
            // before being built into a table object.
            WritableFontData tableData = WritableFontData.createWritableFontData(tableLength);
            
            tableData.copyFrom(data, tableLength);
            Table tab = Table.Builder.getBuilder(table, tableData).build();
            return tab;
        }
        throw new FontDataNotFoundException();
    }
    
    /**
     * Creates a subset font from a font, using Google's "sfntly" library, and writes it to the output stream.
     * The OutputStream is not closed.
     * 
     * @param font The font to create the subset from.
     * @param fixedGlyphs
     * @param output The output stream where the subset is printed
     * @param embedMinimal
     * @throws IOException If any (read/write) error occurs.
     */
    public static void subsetFont(Font font, List<Integer> fixedGlyphs, OutputStream output, boolean embedMinimal) throws IOException {
        // Two passes: the first keeps the given glyphs and drops the listed tables, the second
        // runs a different subsetter over the result with its own table list.
        Subsetter subsetter;
        FontFactory fontFactory = FontFactory.getInstance();

        if (embedMinimal) {
            subsetter = new RenumberingSubsetter(font, fontFactory);
        } else {
            // When not minimal, the cmap-related table handler is removed from the subsetter so
            // the cmap is not rewritten, and the cmap is added to the removed tables below.
            subsetter = new RenumberingSubsetter(font, fontFactory) {
                {
                    for(Iterator<TableSubsetter> it = tableSubsetters.iterator(); it.hasNext();) {                         
                        if(it.next().tagHandled(Tag.cmap))
                            it.remove();
                    }
                }
            };
        }

        // Glyph ids are kept in list order, so the list position becomes the new glyph id in the
        // subset.
        subsetter.setGlyphs(fixedGlyphs);
        Set<Integer> tables = new HashSet<Integer>();
        
        if (!embedMinimal)
            tables.add(Tag.cmap);
        
        tables.add(Tag.EBSC);
        tables.add(Tag.BASE);
        tables.add(Tag.GDEF);
        tables.add(Tag.DSIG);
        tables.add(Tag.JSTF);
        tables.add(Tag.LTSH);
        tables.add(Tag.kern);
        tables.add(Tag.gasp);
        tables.add(Tag.GPOS);
        // The tag is built from its four ASCII bytes.
        tables.add(Tag.intValue(new byte[] { 'm', 'o', 'r', 't' })); // mort
        tables.add(Tag.PCLT);
        
        subsetter.setRemoveTables(tables);
        Font stripedFont = subsetter.subset().build();
        
        subsetter = new HintStripper(stripedFont, fontFactory);
        
        tables.clear();
        tables.add(Tag.fpgm);
        tables.add(Tag.prep);
        tables.add(Tag.cvt);
        tables.add(Tag.JSTF);
        tables.add(Tag.kern);
        tables.add(Tag.gasp);
        tables.add(Tag.GPOS);
        
        subsetter.setRemoveTables(tables);
        
        // Writes the final font; the output stream is left open for the caller.
        fontFactory.serializeFont(subsetter.subset().build(), output); 
        // The stream is left open for the caller
    }
    
    /**
     * Signals that a requested table or cmap is absent, so callers can tell it apart from other
     * I/O errors.
     */
    public static class FontDataNotFoundException extends IOException {
        private static final long serialVersionUID = 1L;
    }
    
    public static boolean hasTable(int tag, String filePath) {
        boolean result = false;
        FontInputStream data = null;
        try {
            // The stream opened here is closed before this method returns.
            data = new FontInputStream(new FileInputStream(filePath));
            result = findTableRecord(tag, data) != null;
        }
        catch (IOException fe) {
            if (Flags.enabled)
                fe.printStackTrace();
            result = false;
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (IOException ex) {
                    if (Flags.enabled)
                        ex.printStackTrace();
                }
            }
        }
        return result;
    }
    
    public static boolean isTrueTypeFont(String filePath) {
        // Treated as TrueType only when both glyph-location tables are present; each check opens
        // the file again.
        return hasTable(Tag.loca, filePath) && hasTable(Tag.glyf, filePath);
    }
}
