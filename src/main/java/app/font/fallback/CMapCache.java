/*
 * Lazily creates a single cache of CMap tables keyed by font file path, with room for 64 entries
 * at first. Each table is loaded through FontUtilsRemote.
 */
package app.font.fallback;

import com.google.typography.font.sfntly.table.core.CMap;
import com.fenlerel.remote.FontUtilsRemote;

import app.cache.SoftCache;

public class CMapCache extends SoftCache<String, CMap> {

    private CMapCache() {
        super(64);
    }

    private static CMapCache instance;

    public static CMapCache getInstance() {
        return instance == null ? (instance = new CMapCache()) : instance;
    }

    @Override
    protected CMap create(String file) {
        CMap cmap = null;
        // A failed load prints its trace and yields null, which SoftCache stores as its empty
        // marker so that file is not loaded again.
        try {
            cmap = FontUtilsRemote.loadCMap(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmap;
    }
}
