/*
 * Tests ClassCache, which answers class lookups through a LoadHook and keeps both found and
 * not-found results, reporting its counters through a ClassCacheDebugger that prints to an
 * in-memory stream. The hook counts its own calls, so each test can tell a cached answer from a
 * fresh lookup. It resolves only java.lang.String and throws ClassNotFoundException for any other
 * name.
 */
package com.torrotix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ClassCacheTest {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final ClassCacheDebugger debugger = new ClassCacheDebugger(new PrintStream(output, true));
    private final ClassCache cache = new ClassCache(16, 1, debugger);
    private final AtomicInteger hookCalls = new AtomicInteger();
    private final ClassCache.LoadHook hook = className -> {
        hookCalls.incrementAndGet();
        if (className.equals("java.lang.String")) {
            return String.class;
        }
        throw new ClassNotFoundException(className);
    };

    @Test
    public void storesFoundAndNotFoundResults() throws Exception {
        assertSame(String.class, cache.get("java.lang.String", hook));
        assertSame(String.class, cache.get("java.lang.String", hook));
        assertThrows(ClassNotFoundException.class, () -> cache.get("no.such.Cls", hook));
        assertThrows(ClassNotFoundException.class, () -> cache.get("no.such.Cls", hook));

        // Four gets make only two hook calls, because the repeat of each name is answered from the
        // cache. That gives two hits and two misses, and a size of two: one positive and one
        // negative entry.
        assertEquals(2, hookCalls.get());
        assertEquals(2, debugger.getCacheHitCount());
        assertEquals(2, debugger.getCacheMissCount());
        assertEquals(1, debugger.getPositiveCacheCount());
        assertEquals(1, debugger.getNegativeCacheCount());
        assertEquals(2, debugger.getCacheSize());
        assertTrue(output.toString().contains("CACHE HIT: Class java.lang.String"));
    }

    @Test
    public void refusesGuidNamesAndNeverStoresWebTasksMisses() {
        // The GUID-shaped name is refused before the hook runs, so hookCalls stays at zero and
        // only the invalid-name counter moves.
        assertThrows(ClassNotFoundException.class, () -> cache.get("gen.Proxy_0123abcd-4567-89ab-cdef-0123456789AB", hook));
        assertEquals(0, hookCalls.get());
        assertEquals(1, debugger.getInvalidNameCount());

        // A name under the web tasks package reaches the hook on both lookups. Its miss is counted
        // as uncacheable instead of being stored, which leaves the cache empty.
        assertThrows(ClassNotFoundException.class, () -> cache.get("com.torrotix.ds.web.tasks.Task", hook));
        assertThrows(ClassNotFoundException.class, () -> cache.get("com.torrotix.ds.web.tasks.Task", hook));
        assertEquals(2, hookCalls.get());
        assertEquals(2, debugger.getUncacheableCount());
        assertEquals(0, debugger.getCacheSize());
    }
}
