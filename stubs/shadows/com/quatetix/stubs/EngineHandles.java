/*
 * Part of the PDF engine stand-in (see ShadowPDFDocument): the handles its objects are known by.
 * The library passes handles (long) between its wrappers where the engine would pass its own
 * pointers; the stand-in hands out numbers for its Java objects and finds them again by number.
 */
package com.quatetix.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class EngineHandles {
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong next = new AtomicLong(1);

    private EngineHandles() {
    }

    /** A new handle for the object (never 0, which the library reads as none). */
    static long put(Object object) {
        long handle = next.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle) {
        return (T) objects.get(handle);
    }
}
