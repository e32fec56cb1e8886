/*
 * Memoizes one value per key, building a missing value through the subclass's create hook. Values
 * are held only through soft references, so the garbage collector may reclaim them and they are
 * rebuilt on a later get. A null result from create is remembered as well, so create is not called
 * again for that key.
 */
package app.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public abstract class SoftCache<KEY, VALUE> {
    private HashMap<KEY, SoftReference<VALUE>> cache;
    private final SoftReference<VALUE> emptyRef = new SoftReference<VALUE>(null);

    public SoftCache(int capacity) {
        cache = new HashMap<KEY, SoftReference<VALUE>>(capacity);
    }

    protected abstract VALUE create(KEY key);

    public VALUE get(KEY key) {
        VALUE value = null;
        SoftReference<VALUE> ref = cache.get(key);
        // The shared emptyRef marks a key whose create returned null, and that null is returned
        // without rebuilding. A cleared soft reference instead falls through and recreates the
        // value.
        if (ref != null && ((value = ref.get()) != null || ref == emptyRef)) {
            return value;
        }
        value = create(key);
        cache.put(key, value != null ? new SoftReference<VALUE>(value) : emptyRef);
        return value;
    }
}
