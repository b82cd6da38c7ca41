package com.torrotix.launcher;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * Class LauncherClassLoader.
 */
public class LauncherClassLoader extends URLClassLoader {
    /**
     * All debug and disable switches are system properties read once at class load. Changing them
     * at runtime has no effect.
     */
    static private final boolean FIND_LIBRARY_DEBUG = Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader.findLibraryDebug");
    static private final boolean LOAD_CLASS_DEBUG = Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader.loadClassDebug");
    static private final boolean LOAD_NEW_CLASS_DEBUG = Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader.loadNewClassDebug");
    static private final boolean LOAD_CLASS_FROM_PARENT_DEBUG = Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader.loadClassFromParentDebug");
    static private final boolean CLASS_NOT_FOUND_DEBUG = Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader.classNotFoundDebug");
    static private final boolean DISABLE_FIND_LIBRARY = Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader.disableFindLibrary");
    static private final boolean PARALLEL_CAPABLE_DEBUG = Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader.parallelCapableDebug");
    static private final boolean DISABLE_PARALLEL_CAPABLE = Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader.disableParallelCapable");
    static private final boolean DISABLE_CLASS_CACHE = Boolean.getBoolean("com.torrotix.launcher.LauncherClassLoader.disableClassCache");

    /**
     * Decides in getClassLoadingLock whether each class name gets its own lock or everything locks
     * on the loader instance.
     */
    static private final boolean PARALLEL_CAPABLE;

    static {
        PrintStream err = Launcher.err();
        if (err == null) {
            err = System.err;
        }

        boolean registered = false;

        // Try to register as capable of parallel class loading.

        try {
            // The lookup lets the code run on JVMs without this method. There getDeclaredMethod
            // throws NoSuchMethodException and the loader stays non-parallel.
            // registerAsParallelCapable is a protected static method that registers the calling
            // class, so it must be called from this class's own static initializer.
            if (ClassLoader.class.getDeclaredMethod("registerAsParallelCapable") != null) {
                if (DISABLE_PARALLEL_CAPABLE) {
                    err.println("PARALLEL CAPABLE DISABLED ");
                } else {
                    registered = ClassLoader.registerAsParallelCapable();
                }

            }
        }
        catch (NoSuchMethodException e) {
            // registration not available; stay non-parallel
        }
        catch (Throwable e) {
            err.println("PARALLEL CAPABLE: Could not register LauncherClassLoader as parallel-capable" + e);
            e.printStackTrace(err);
        }

        if (PARALLEL_CAPABLE_DEBUG) {
            err.println("PARALLEL CAPABLE: registered as parallel=" + registered);
        }
        PARALLEL_CAPABLE = registered;
    }

    private final PrintStream err;
    private final File[] nativeLibraryPaths;
    private final boolean reverseDelegationOrder;
    /**
     * Both cache and hook are null exactly when the class cache is disabled. Every cache accessor
     * below checks for this and returns -1.
     */
    private final ClassCache cache;
    private final LoadHookImpl hook;

    /**
     * Initialize a class loader.
     *
     * @param classPathConfig ClassPathConfig of the current class path configuration.
     */
    public LauncherClassLoader(ClassPathConfig classPathConfig) {
        this(classPathConfig, false, Launcher.err());
    }

    /**
     * Initialize this URLClassLoader with classPathConfig as the path,
     * and parent as the parent.
     *
     * @param classPathConfig ClassPathConfig of the current class path configuration.
     * @param parent ClassLoader of this ClassLoader's parent.
     */
    public LauncherClassLoader(ClassPathConfig classPathConfig, ClassLoader parent) {
        this(classPathConfig, parent, false, Launcher.err());
    }

    /**
     * Initialize a class loader.
     *
     * @param classPathConfig ClassPathConfig of the current class path configuration.
     * @param reverseDelegationOrder whether to search this loader's path before the parent
     */
    public LauncherClassLoader(ClassPathConfig classPathConfig, boolean reverseDelegationOrder) {
        this(classPathConfig, reverseDelegationOrder, Launcher.err());
    }

    /**
     * Initialize this URLClassLoader with classPathConfig as the path,
     * and parent as the parent.
     *
     * @param classPathConfig ClassPathConfig of the current class path configuration.
     * @param parent ClassLoader of this ClassLoader's parent.
     * @param reverseDelegationOrder whether to search this loader's path before the parent
     */
    public LauncherClassLoader(ClassPathConfig classPathConfig, ClassLoader parent, boolean reverseDelegationOrder) {
        this(classPathConfig, parent, reverseDelegationOrder, Launcher.err());
    }

    /**
     * Initialize this ClassLoader with the current
     * classPathConfig and the err stream.
     *
     * @param classPathConfig ClassPathConfig of the current class path configuration.
     * @param err PrintStream for errors.
     */
    public LauncherClassLoader(ClassPathConfig classPathConfig, PrintStream err) {
        this(classPathConfig, false, err);
    }

    /**
     * Initialize this URLClassLoader with classPathConfig as the path,
     * parent as the parent, and err as the error print stream.
     *
     * @param classPathConfig ClassPathConfig of the current class path configuration.
     * @param parent ClassLoader of this ClassLoader's parent.
     * @param err PrintStream of errors.
     */
    public LauncherClassLoader(ClassPathConfig classPathConfig, ClassLoader parent, PrintStream err) {
        this(classPathConfig, parent, false, err);
    }

    /**
     * Initialize a class loader.
     *
     * @param classPathConfig ClassPathConfig of the current class path configuration.
     * @param reverseDelegationOrder whether to search this loader's path before the parent
     * @param err PrintStream for errors.
     */
    public LauncherClassLoader(ClassPathConfig classPathConfig, boolean reverseDelegationOrder, PrintStream err) {
        // Without an explicit parent, URLClassLoader uses the system class loader as parent.
        super(classPathConfig.getUrlArray());

        if (!DISABLE_CLASS_CACHE) {
            // The cache comes from a shared lookup rather than being owned by this instance, so
            // several loaders may use the same one.
            cache = new GlobalClassCacheLookup().getCache();
            hook = new LoadHookImpl();
        }
        else {
            cache = null;
            hook = null;
        }

        this.err = (err != null) ? err : Launcher.err();
        // Copied so that later changes to the config's array do not change where this loader
        // searches for native libraries.
        this.nativeLibraryPaths = classPathConfig.getNativePathElementArray().clone();
        this.reverseDelegationOrder = reverseDelegationOrder;
    }

    /**
     * Initialize this URLClassLoader with classPathConfig as the path,
     * parent as the parent, and err as the error print stream.
     *
     * @param classPathConfig ClassPathConfig of the current class path configuration.
     * @param parent ClassLoader of this ClassLoader's parent.
     * @param reverseDelegationOrder whether to search this loader's path before the parent
     * @param err PrintStream for errors.
     */
    public LauncherClassLoader(ClassPathConfig classPathConfig, ClassLoader parent, boolean reverseDelegationOrder, PrintStream err) {
        super(classPathConfig.getUrlArray(), parent);

        if (!DISABLE_CLASS_CACHE) {
            cache = new GlobalClassCacheLookup().getCache();
            hook = new LoadHookImpl();
        }
        else {
            cache = null;
            hook = null;
        }

        this.err = (err != null) ? err : Launcher.err();
        this.nativeLibraryPaths = classPathConfig.getNativePathElementArray().clone();
        this.reverseDelegationOrder = reverseDelegationOrder;
    }

    /**
     * get the cache size.
     *
     * @return the long size of the cache, or -1 if there is no cache.
     */
    public long getCacheSize() {
        if (cache == null) return -1;
        return cache.getPositiveCacheSize();
    }
    /**
     * get the cache hit count.
     *
     * @return the long cache hit count, or -1 if there is no cache.
     */
    public long getCacheHitCount() {
        ClassCacheDebugger debugger = getDebugger();
        if (debugger == null) return -1;
        return debugger.getCacheHitCount();
    }

    /**
     * get the cache miss count.
     *
     * @return the long cache miss count, or -1 if there is no cache.
     */
    public long getCacheMissCount() {
        ClassCacheDebugger debugger = getDebugger();
        if (debugger == null) return -1;
        return debugger.getCacheMissCount();
    }

    /**
     * get the resolve miss count.
     *
     * @return the long resolve miss count which is always zero.
     */
    public long getResolveMissCount() {
        return 0;
    }

    /**
     * get the positive cache count.
     *
     * @return the long positive cache count, or -1 if there is no cache.
     */
    public long getPositiveCacheCount() {
        ClassCacheDebugger debugger = getDebugger();
        if (debugger == null) return -1;
        return debugger.getPositiveCacheCount();
    }

    /**
     * Get the negative cache count.
     *
     * @return the long negative cache count, or -1 if there is no cache.
     */
    public long getNegativeCacheCount() {
        ClassCacheDebugger debugger = getDebugger();
        if (debugger == null) return -1;
        return debugger.getNegativeCacheCount();
    }

    /**
     * Get the debugger for this cache.
     *
     * @return the ClassCacheDebugger.
     */
    private ClassCacheDebugger getDebugger() {
        if (cache == null) return null;
        return cache.getDebugger();
    }

    /**
     * Load the Java class.
     *
     * @param name String name of the Class.
     * @throws ClassNotFoundException if the class is not found.
     * @return the Java Class.
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return super.loadClass(name);
    }

    /**
     * Find the given library.
     *
     * @param libname String name of the library.
     * @return String result containing the library, or null if it cannot be found.
     */
    @Override
    protected String findLibrary(String libname) {
        String result = null;

        // Directories are searched in config order, and the first regular file with the
        // platform-mapped name wins. For example, "foo" is mapped to libfoo.so on Linux or foo.dll
        // on Windows. Returning null lets the JVM fall back to its default library path search.
        if (!DISABLE_FIND_LIBRARY) {
            String realName = System.mapLibraryName(libname);
            if (FIND_LIBRARY_DEBUG == true) {
                err.println("FIND LIBRARY: Searching for library called " + realName);
            }

            for (File nativeLibraryPath : nativeLibraryPaths) {
                File libraryPath = new File(nativeLibraryPath, realName);
                if (FIND_LIBRARY_DEBUG == true) {
                    err.println("FIND LIBRARY: Checking path " + libraryPath);
                }

                if (libraryPath.isFile()) {
                    result = libraryPath.getAbsolutePath();
                    if (FIND_LIBRARY_DEBUG == true) {
                        err.println("FIND LIBRARY: Located library at " + libraryPath);
                    }
                    return result;
                }
            }
        }
        else {
            if (FIND_LIBRARY_DEBUG == true) {
                err.println("FIND LIBRARY: findLibrary() disabled; returning null");
            }
        }

        return result;
    }

    /**
     * Load a class and optionally resolve it.
     *
     * @param name the String name of the class.
     * @param resolve whether to resolve the class after loading it.
     * @throws ClassNotFoundException if the class is not found.
     * @return the java.lang.Class.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (LOAD_CLASS_DEBUG == true) {
            err.println("LOAD CLASS: Loading class " + name);
        }

        final Class<?> result;
        // Only non-resolving loads go through the cache. A resolve request always takes the
        // uncached path so resolveClass runs under the class-loading lock.
        if (DISABLE_CLASS_CACHE || resolve) {
            result = uncachedLoadClass(name, resolve);
        }
        else {
            result = cachedLoadClass(name);
        }

        return result;
    }

    /**
     * Load the class through the cache.
     *
     * @param name the String name of the class, must be non-null.
     * @throws ClassNotFoundException if the class is not found.
     * @return the java.lang.Class.
     */
    private Class<?> cachedLoadClass(String name) throws ClassNotFoundException {
        // Misses in the cache are filled through the hook, which calls uncachedLoadClass with
        // resolve false. Cached and uncached loads therefore find classes the same way.
        assert !DISABLE_CLASS_CACHE;
        return cache.get(name, hook);
    }

    /**
     * Attempt to load the class uncached and optionally resolves it.
     *
     * @param name the String name of the class.
     * @param resolve indicates whether to resolve the named class
     * @throws ClassNotFoundException if the class is not found.
     * @return the java.lang.Class, if loaded.
     */
    private Class<?> uncachedLoadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> result;
        // The lock is per class name when parallel-capable, otherwise the whole loader. That stops
        // two threads from defining the same class twice, which would raise LinkageError.
        synchronized (getClassLoadingLock(name)) {
            // A class this loader already defined or recorded is reused, so repeated requests
            // never call findClass again for the same name.
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (reverseDelegationOrder) {
                    try {
                        // In reverse order this loader's own URLs are tried before the parent, so
                        // classes bundled on the configured path override the parent's copies.
                        // Classes the JVM itself reserves, such as java.*, cannot be defined here
                        // and still come from the parent chain.
                        result = findClass(name);

                        if (LOAD_NEW_CLASS_DEBUG == true) {
                            err.println("LOAD CLASS: Loaded new class " + name + " from " + getLocation(result));
                        }
                    }
                    catch (ClassNotFoundException e) {
                        // The fallback goes through the standard parent-first path. That path
                        // checks the parent and then calls findClass again, so a class missing
                        // everywhere still ends in ClassNotFoundException.
                        result = super.loadClass(name, false);

                        if (LOAD_CLASS_FROM_PARENT_DEBUG == true) {
                            err.println("LOAD CLASS: Loaded (from parent) class " + name + " from " + getLocation(result));
                        }
                    }
                }
                else {
                    try {
                        // Standard parent-first delegation. A class defined by this loader is one
                        // the parent chain could not supply.
                        result = super.loadClass(name, false);

                        if (LOAD_NEW_CLASS_DEBUG == true && result.getClassLoader() == this) {
                            err.println("LOAD CLASS: Loaded new class " + name + " from " + getLocation(result));
                        }
                        if (LOAD_CLASS_FROM_PARENT_DEBUG == true && result.getClassLoader() != this) {
                            err.println("LOAD CLASS: Loaded (from parent) class " + name + " from " + getLocation(result));
                        }
                    }
                    catch (ClassNotFoundException e) {
                        if (CLASS_NOT_FOUND_DEBUG == true) {
                            err.println("LOAD CLASS: Class not found " + name);
                        }
                        // The original exception is rethrown unchanged, so callers see the same
                        // message and stack trace.
                        throw e;
                    }
                }
            }
            else {
                result = c;
            }

            // Resolving happens inside the lock, after the class is either found or reused.
            if (resolve) {
                if (LOAD_CLASS_DEBUG == true) {
                    err.println("LOAD CLASS: Resolving class " + name);
                }
                resolveClass(result);

                if (LOAD_CLASS_DEBUG == true) {
                    err.println("LOAD CLASS: Resolved class " + name);
                }
            }

            if (LOAD_CLASS_DEBUG == true) {
                err.println("LOAD CLASS: Loaded class " + name);
            }
        }

        return result;
    }

    @Override
    protected Object getClassLoadingLock(String className) {
        Object lock = null;

        // When registration failed or was disabled, every class name shares the instance lock.
        // This matches the locking a non-parallel ClassLoader expects.
        if (PARALLEL_CAPABLE) {
            lock = super.getClassLoadingLock(className);
        }
        else {
            lock = this;
        }

        return lock;
    }

    /**
     * Get the code source location of the loaded class.
     *
     * @param cls the java.lang.Class.
     * @return the String path location.
     */
    private String getLocation(Class<?> cls) {
        // Returned when the protection domain, code source or location is missing. Used only for
        // debug output.
        String location = "<unknown>";

        ProtectionDomain domain = cls.getProtectionDomain();
        if (domain != null) {
            CodeSource source = domain.getCodeSource();
            if (source != null) {
                URL url = source.getLocation();
                if (url != null) {
                    location = url.toString();
                }
            }
        }

        return location;
    }

    // nested classes /////////////////////////////////////////////////////////

    private final class LoadHookImpl implements ClassCache.LoadHook {
        public Class<?> get(String className) throws ClassNotFoundException {
            // Always loads without resolving. Resolution is handled only by the uncached path in
            // loadClass(String, boolean).
            return uncachedLoadClass(className, false);
        }
    }
}
