/*
 * Counts and logs the lookup events that a ClassCache reports, writing one line per event to the
 * given stream. The cache's constructor binds itself through setCache. After that, each register
 * call bumps one atomic counter and prints the class name with a snapshot of the other counters
 * and the cache's entry count. Miss, hit, uncacheable and invalid events print the same four
 * counters, while positive and negative events print the size with the positive and negative
 * totals.
 */
package com.torrotix.launcher;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicLong;

public class ClassCacheDebugger {
    /**
     * Receives every event line; the constructor rejects null.
     */
    private final PrintStream err;
    
    // Counters
    private final AtomicLong cacheHitCount;
    private final AtomicLong cacheMissCount;
    private final AtomicLong positiveCacheCount;
    private final AtomicLong negativeCacheCount;
    private final AtomicLong uncacheableCount;
    private final AtomicLong invalidNameCount;
    /**
     * Set once by setCache and read by getCacheSize; volatile so that other threads see the bound
     * cache.
     */
    private volatile ClassCache cache;

    public ClassCacheDebugger(PrintStream err) {
        this.err = err;
        err.getClass(); // check for null
        
        // Counters
        this.cacheHitCount = new AtomicLong();
        this.cacheMissCount = new AtomicLong();
        this.positiveCacheCount = new AtomicLong();
        this.negativeCacheCount = new AtomicLong();
        this.uncacheableCount = new AtomicLong();
        this.invalidNameCount = new AtomicLong();
    }

    /**
     * Accepts only a cache whose getDebugger returns this debugger, and only once, so a second
     * call throws IllegalStateException and a null cache throws NullPointerException.
     */
    void setCache(ClassCache cache) {
        cache.getClass(); // check for null
        if (cache.getDebugger() != this) {
            throw new IllegalArgumentException();
        }
        if (this.cache != null) {
            throw new IllegalStateException();
        }
        this.cache = cache;
    }

    /**
     * The cache calls this just before both registerCachePositive and registerCacheNegative, so
     * misses equal positives plus negatives, while uncacheable failures and invalid names are not
     * counted as misses.
     */
    void registerCacheMiss(String name) {
        this.cacheMissCount.incrementAndGet();
        // Each counter is read separately after the increment, so under concurrent lookups one
        // line may mix values taken at slightly different moments.
        this.err.println("CACHE MISS: Class " + name
                + "; hits=" + getCacheHitCount()
                + ", misses=" + getCacheMissCount()
                + ", uncacheable=" + getUncacheableCount()
                + ", invalid=" + getInvalidNameCount()
                + ", size=" + getCacheSize());
    }

    void registerCacheHit(String name) {
        this.cacheHitCount.incrementAndGet();
        this.err.println("CACHE HIT: Class " + name
                + "; hits=" + getCacheHitCount()
                + ", misses=" + getCacheMissCount()
                + ", uncacheable=" + getUncacheableCount()
                + ", invalid=" + getInvalidNameCount()
                + ", size=" + getCacheSize());
    }

    void registerUncacheable(String name) {
        this.uncacheableCount.incrementAndGet();
        this.err.println("UNCACHEABLE: Class " + name
                + "; hits=" + getCacheHitCount()
                + ", misses=" + getCacheMissCount()
                + ", uncacheable=" + getUncacheableCount()
                + ", invalid=" + getInvalidNameCount()
                + ", size=" + getCacheSize());
    }

    void registerInvalidName(String name) {
        this.invalidNameCount.incrementAndGet();
        this.err.println("INVALID: Class " + name
                + "; hits=" + getCacheHitCount()
                + ", misses=" + getCacheMissCount()
                + ", uncacheable=" + getUncacheableCount()
                + ", invalid=" + getInvalidNameCount()
                + ", size=" + getCacheSize());
    }
    
    void registerCachePositive(String name) {
        this.positiveCacheCount.incrementAndGet();
        this.err.println("CACHE POSITIVE: Cached class " + name
                + "; size=" + getCacheSize()
                + "; positives=" + getPositiveCacheCount()
                + "; negatives=" + getNegativeCacheCount());
    }

    void registerCacheNegative(String name) {
        this.negativeCacheCount.incrementAndGet();
        this.err.println("CACHE NEGATIVE: Cached no class " + name
                + "; size=" + getCacheSize()
                + "; positives=" + getPositiveCacheCount()
                + "; negatives=" + getNegativeCacheCount());
    }
    
    /**
     * Entry count of the bound cache's map, which also includes entries that record names as not
     * found.
     */
    public long getCacheSize() {
        return this.cache.getPositiveCacheSize();
    }

    public long getCacheHitCount() {
        return this.cacheHitCount.get();
    }

    public long getCacheMissCount() {
        return this.cacheMissCount.get();
    }

    public long getPositiveCacheCount() {
        return this.positiveCacheCount.get();
    }

    public long getNegativeCacheCount() {
        return this.negativeCacheCount.get();
    }
    
    public long getUncacheableCount() {
        return this.uncacheableCount.get();
    }
    
    public long getInvalidNameCount() {
        return this.invalidNameCount.get();
    }

}
