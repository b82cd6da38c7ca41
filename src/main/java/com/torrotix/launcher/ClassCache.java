package com.torrotix.launcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * A cache for Java classes.
 * <p>
 * This cache is meant to hold a large number of classes while still being
 * able to be accessed quickly and with high concurrency (i.e., being able to
 * be accessed by many threads at once).
 * <p>
 * All methods are safe to be called by multiple threads.
 */
public class ClassCache {
    /** The drop-off point in the hash table which causes it to resize. */
    private static final float LOAD_FACTOR = 0.75F;
    
    /** Represents a stored null (i.e., class not found). */
    private static final Class<?> NOT_FOUND = ClassDoesNotExist.class;
    
    /** The class load hook. */
    public static interface LoadHook {
        public Class<?> get(String className) throws ClassNotFoundException;
    }
    
    /** Matches GUID-like substrings (hexadecimal digits grouped 8-4-4-4-12). */
    private static final Pattern GUID = Pattern.compile(
            "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX"
            .replace("X", "\\p{XDigit}"));
    
    /** The debugger - may be <code>null</code> for no debugging. */
    private final ClassCacheDebugger debugger;
    
    /** The cache. */
    private final ConcurrentHashMap<String, Class<?>> cache;
    
    /**
     * Returns a table capacity large enough that size entries stay under the load factor; for
     * example, size 24576 at 0.75 gives 1 + 32768 = 32769, so filling to the requested size never
     * triggers a resize.
     */
    static final int computeCapacity(int size, float loadFactor) {
        if (size <= 0) {
            throw new IllegalArgumentException("size non-positive");
        }
        if (loadFactor <= 0.0f) {
            throw new IllegalArgumentException("loadFactory non-positive");
        }
        // The cast truncates, and the added 1 makes sure the result never falls below size /
        // loadFactor.
        return (int) (1.0F + size / loadFactor);
    }

    /**
     * Serves only as the NOT_FOUND marker, because ConcurrentHashMap cannot store null values; the
     * throwing constructor means no instance of it ever exists.
     */
    private static final class ClassDoesNotExist {
        private ClassDoesNotExist() {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * A class not found exception which has no stack trace.
     */
    private static final class FastClassNotFoundException
            extends ClassNotFoundException {
        private static final long serialVersionUID = 1L;

        FastClassNotFoundException(String message) {
            super(message);
        }

        /**
         * Skipping the stack trace makes the many expected misses cheap to throw, but the
         * exception then carries no trace.
         */
        @Override
        public synchronized Throwable fillInStackTrace() {
            // Don't bother filling in the stack trace - we don't use it
            return this;
        }
    }

    /**
     * Constructor.
     * 
     * @param  positiveCacheInitialSize  The initial size of the positive
     *                                   (i.e., successful) cache.
     * @param  concurrency               The number of concurrent writers the
     *                                   cache is optimized to support.
     * @param  debugger                  The debugger to use for collecting and
     *                                   writing information about operations on
     *                                   the cache, or <code>null</code> if no
     *                                   debugging will be provided.
     */
    public ClassCache(int positiveCacheInitialSize, int concurrency,
                      ClassCacheDebugger debugger) {
        this.cache = new ConcurrentHashMap<String, Class<?>>(
                computeCapacity(positiveCacheInitialSize, LOAD_FACTOR),
                LOAD_FACTOR, concurrency);
        
        this.debugger = debugger;
        if (debugger != null) {
            debugger.setCache(this);
        }
    }
    
    /**
     * Gets a class, caching a positive result (i.e., a successful lookup),
     * and caching a negative result (i.e., a {@link ClassNotFoundException})
     * if the class name allows negative lookup caching.
     * 
     * @param  className  The class name to look for.
     * @param  hook       The hook to call if the class is not cached.  Must not
     *                    be <code>null</code>.
     * @return  The class.
     * @throws  ClassNotFoundException  If the class is not found or the name
     *                                  is invalid.
     */
    public Class<?> get(String className, LoadHook hook)
            throws ClassNotFoundException {
        // Calling getClass() forces a NullPointerException before the cache or the hook is
        // touched.
        className.getClass(); // check for null
        hook.getClass(); // check for null
        
        Class<?> klass = this.cache.get(className);
        // The marker is compared by identity, so a real loaded class can never be mistaken for a
        // cached miss.
        if (klass == NOT_FOUND) {
            registerCacheHit(className);
            throw new FastClassNotFoundException(className);
        }
        else if (klass != null) {
            registerCacheHit(className);
            return klass;
        }
        else {
            // Skip hook for invalid names - don't let them pollute the cache
            if (!isValidClassName(className)) {
                registerInvalidName(className);
                throw new FastClassNotFoundException(className);
            }
            
            // Two threads that miss on the same name can both call the hook; whichever put runs
            // last wins the entry.
            try {
                klass = hook.get(className);
            }
            catch (ClassNotFoundException e) {
                // Only this branch stores a negative entry; names that are not cacheable reach the
                // hook again on every lookup.
                if (isNegativeLookupCacheable(className)) {
                    this.cache.put(className, NOT_FOUND);
                    registerCacheNegative(className);
                }
                else {
                    registerUncacheable(className);
                }
                // The hook's own exception is rethrown on the first miss, while later cached
                // misses throw a FastClassNotFoundException.
                throw e;
            }
            
            this.cache.put(className, klass);
            registerCachePositive(className);
            
            return klass;
        }
    }

    /**
     * Gets the debugger for this cache.
     * 
     * @return  The debugger for this cache, or <code>null</code> if no
     *          debugging is supported.
     */
    public ClassCacheDebugger getDebugger() {
        return this.debugger;
    }

    // Gets the number of entries in the cache
    long getPositiveCacheSize() {
        // The count includes negative NOT_FOUND entries as well as loaded classes.
        return this.cache.size();
    }

    private void registerCacheHit(String className) {
        ClassCacheDebugger debugger = this.debugger;
        if (debugger != null) {
            debugger.registerCacheHit(className);
        }
    }
    
    /**
     * A store after a miss is logged as a miss first and then a store; hits are logged on their
     * own path.
     */
    private void registerCachePositive(String className) {
        ClassCacheDebugger debugger = this.debugger;
        if (debugger != null) {
            debugger.registerCacheMiss(className);
            debugger.registerCachePositive(className);
        }
    }
    
    private void registerCacheNegative(String className) {
        ClassCacheDebugger debugger = this.debugger;
        if (debugger != null) {
            debugger.registerCacheMiss(className);
            debugger.registerCacheNegative(className);
        }
    }
    
    private void registerUncacheable(String className) {
        ClassCacheDebugger debugger = this.debugger;
        if (debugger != null) {
            debugger.registerUncacheable(className);
        }
    }
    
    private void registerInvalidName(String className) {
        ClassCacheDebugger debugger = this.debugger;
        if (debugger != null) {
            debugger.registerInvalidName(className);
        }
    }

    /**
     * Checks whether negative lookups (i.e., {@link ClassNotFoundException}s)
     * may be cached for the given class name.
     * 
     * @return  Whether negative lookups are cached.
     */
    private boolean isNegativeLookupCacheable(String className) {
        // Lookups in the web tasks package are never negatively cached
        if (className.startsWith("com.torrotix.ds.web.tasks.")) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks the validity of a class name - valid names must not contain
     * GUID-like substrings (XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX, where X
     * is replaced by a hexadecimal digit).
     * 
     * @return  Whether the class name is valid.
     */
    private boolean isValidClassName(String className) {
        // If it doesn't contain any hyphens, return now
        if (className.indexOf('-') == -1) {
            return true;
        }
        
        // Otherwise check for GUIDs
        if (GUID.matcher(className).find()) {
            return false;
        }
        
        return true;
    }

}
