package com.torrotix.launcher;

import java.io.PrintStream;

public class GlobalClassCacheLookup {
    
    // The initial size (in elements) of the class cache
    private static final int CLASS_CACHE_INITIAL_SIZE =
        Integer.getInteger("com.torrotix.launcher.LauncherClassLoader"
                + ".classCacheInitialSize", 24 * 1024);

    // The number of concurrent writers that the class cache must support
    private static final int CLASS_CACHE_CONCURRENCY =
        Integer.getInteger("com.torrotix.launcher.LauncherClassLoader"
                + ".classCacheConcurrency", 16);

    // Whether class lookup cache hits/misses should be logged
    private static final boolean CLASS_CACHE_DEBUG =
        Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader"
                + ".classCacheDebug");
    
    /**
     * One cache shared across the whole JVM. It is created during static initialization, so it
     * already exists before any getCache call.
     */
    private static final ClassCache INSTANCE;
    
    static {
        ClassCacheDebugger debugger = null;
        // The debugger is made only when the debug property is true; otherwise the cache records
        // nothing.
        if (CLASS_CACHE_DEBUG) {
            PrintStream err = Launcher.err();
            debugger = new ClassCacheDebugger(err);
            err.println("CACHE INIT: Initializing global cache for "
                    + CLASS_CACHE_INITIAL_SIZE + " elements, and "
                    + CLASS_CACHE_CONCURRENCY + " threads.");
        }
        INSTANCE = new ClassCache(CLASS_CACHE_INITIAL_SIZE,
                CLASS_CACHE_CONCURRENCY, debugger);
    }

    public ClassCache getCache() {
        return INSTANCE;
    }

}
