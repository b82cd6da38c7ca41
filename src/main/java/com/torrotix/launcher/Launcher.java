package com.torrotix.launcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Class Launcher.
 */
public class Launcher {
    /**
     * Read once at class load, so the flag cannot be switched on or off after startup.
     */
    static private final boolean launcherDebug = Boolean.getBoolean("com.torrotix.launcher.debug");
    /**
     * Captured at class initialization, so launcher output still reaches the original stderr even
     * if the launched application later calls System.setErr.
     */
    static private final PrintStream systemErr = System.err;

    private final boolean debug;
    private final boolean reverseDelegation;
    private final PrintStream err;
    private final ClassPathConfig classPathConf;
    private final String mainClassName;

    /**
     * Accessor for the shared error stream.
     *
     * @return the System.err stream captured at class initialization.
     */
    static PrintStream err() {
        return systemErr;
    }

    /**
     * Access the debug property.
     *
     * @return a boolean containing the debug property.
     */
    static boolean debug() {
        return launcherDebug;
    }

    /**
     * Main method for setup and launching.
     *
     * @param args String array of arguments to main method.
     */
    public static void main(String[] args) {
        if (debug()) {
            err().print("Launcher started with " + args.length + " args");
            if (args.length > 0) err().print(":");
            err().println();
            for (int i = 0; i < args.length; i++) {
                err().println("  " + i + ": " + args[i]);
            }
        }
        // Both the config path and the main class name are required. Anything after them is passed
        // through to the application's main method.
        if (args.length < 2) {
            err().println("Usage: java -jar launcher.jar <classpath-config> <main-class>");
            System.exit(1);
            // System.exit never returns normally. The throw tells the compiler this path ends
            // here, which keeps definite-assignment rules satisfied for later locals such as
            // classPathConfFile.
            throw new AssertionError("System.exit() returned");
        }

        final String minReqVersion = System.getProperty("min.java.version");
        // The check runs only when the property is set and non-empty. A missing or empty value
        // skips it entirely.
        if ((minReqVersion != null) && (minReqVersion.length() > 0)) {
            final String version = System.getProperty("java.version");
            if (!isRequiredVersion(version, minReqVersion)) {
                err().println("Java " + minReqVersion + " or higher is required");
                err().println("Java version " + version + " found");
                System.exit(1);
                throw new AssertionError("System.exit() returned");
            }
        }

        String classPathConfPath = args[0];
        String mainClassName = args[1];
        // Strips the first two launcher arguments. With exactly two arguments the application
        // receives an empty array, never null.
        String[] remainingArgsArray = new String[args.length - 2];
        System.arraycopy(args, 2, remainingArgsArray, 0, remainingArgsArray.length);

        File classPathConfFile = null;
        try {
            // Canonicalizing resolves relative paths and symlinks before loading. An IOException
            // here ends the process with status 1.
            classPathConfFile = new File(classPathConfPath).getCanonicalFile();
        }
        catch (IOException e) {
            // Locking the stream keeps the two-part message from interleaving with output from
            // other threads.
            synchronized (err()) {
                err().print("ERROR: Unable to locate classpath config" + classPathConfPath + ": ");
                err().println(e.getMessage());
            }
            System.exit(1);
            throw new AssertionError("System.exit() returned");
        }

        if (debug()) {
            err().println("Starting app with " + mainClassName + " as main class");
        }

        try {
            ClassPathConfig classPathConf = ClassPathConfig.load(classPathConfFile);
            // Reverse delegation is always off when started from the command line.
            Launcher launcher = new Launcher(debug(), false, err(), classPathConf, mainClassName);
            launcher.launch(remainingArgsArray);
        }
        catch (Exception e) {
            err().println("ERROR: " + e.getMessage());
            if (debug()) e.printStackTrace(err());
            System.exit(1);
            throw new AssertionError("System.exit() returned");
        }
    }

    /**
     * Get the source location for the given class.
     *
     * @param cls the Class.
     * @return the String URL path to the source location.
     */
    protected static String getClassSource(Class<?> cls) {
        // Returned unchanged when the protection domain, code source or location is missing, or
        // when a security manager denies access.
        String result = "<unknown>";
        try {
            ProtectionDomain domain = cls.getProtectionDomain();
            if (domain != null) {
                CodeSource source = domain.getCodeSource();
                if (source != null) {
                    URL url = source.getLocation();
                    if (url != null) {
                        result = url.toString();
                    }
                }
            }
        }
        catch (SecurityException e) {
            // result is already set to <unknown>
        }

        return result;
    }

    /**
     * Initialize a launcher with debug, error print stream,
     * class path configuration, and main class name.
     *
     * @param err PrintStream of errors.
     * @param classPathConf ClassPathConfig of classes in the path.
     * @param mainClassName String name of the main class.
     */
    public Launcher(boolean debug, boolean reverseDelegation, PrintStream err, ClassPathConfig classPathConf, String mainClassName) {
        // All three references are dereferenced later without further checks, so nulls are
        // rejected up front.
        if (err == null) throw new NullPointerException("logStream");
        if (classPathConf == null) throw new NullPointerException("classPathConf");
        if (mainClassName == null) throw new NullPointerException("mainClassName");

        this.debug = debug;
        this.reverseDelegation = reverseDelegation;
        this.err = err;
        this.classPathConf = classPathConf;
        this.mainClassName = mainClassName;
    }

    /**
     * Launch the specified arguments.
     *
     * @param args String array of arguments.
     * @throws Exception if something goes wrong.
     */
    public void launch(String[] args) throws Exception {
        if (args == null) throw new NullPointerException("args");
        // The context class loader is set before the main class is loaded. Application code that
        // looks classes up through the thread context loader then sees the configured class path
        // and not the system one.
        ClassLoader appClassLoader = newClassLoader(classPathConf);
        Thread.currentThread().setContextClassLoader(appClassLoader);

        Class<?> mainClass = loadMainClass(appClassLoader);
        Method mainMethod = getMainMethod(mainClass);
        invokeMainMethod(mainMethod, args);
    }

    /**
     * Accessor for classPathConf.
     *
     * @return the classPathConf.
     */
    protected ClassPathConfig getClassPathConf() {
        return classPathConf;
    }

    /**
     * Accessor for mainClassName.
     *
     * @return the mainClassName.
     */
    protected String getMainClassName() {
        return mainClassName;
    }

    /**
     * Create a new ClassLoader based on the specified config.
     *
     * @param classPathConfig ClassPathConfig for this class loader.
     * @return the new ClassLoader.
     */
    protected ClassLoader newClassLoader(final ClassPathConfig classPathConfig) throws IOException {
        // The loader is built inside doPrivileged because creating a class loader needs permission
        // when a security manager is active. This lets a restricted caller still create one.
        return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
            public ClassLoader run() {
                return new LauncherClassLoader(classPathConfig, reverseDelegation, err);
            }
        });
    }

    /**
     * Load the main class.
     *
     * @param appClassLoader ClassLoader for the class path.
     * @throws RuntimeException if the main class cannot be loaded.
     * @return the loaded main Class.
     */
    protected Class<?> loadMainClass(ClassLoader appClassLoader) {
        String mainClassName = getMainClassName();

        try {
            // Loading goes through the new loader, so the class comes from the configured path or
            // its parent chain, following the delegation order chosen at construction.
            Class<?> result = appClassLoader.loadClass(mainClassName);
            if (debug) {
                synchronized (err) {
                    err.println("Loaded main class: " + result.getName());
                    err.println("Main class source: " + getClassSource(result));
                    err.println("Main class loader: " + result.getClassLoader());
                }
            }

            return result;
        }
        catch (ClassNotFoundException e) {
            String message = "Main class (" + mainClassName + ") could not be loaded: " + e.getMessage();
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Get the main method.
     *
     * @param mainClass the main Class.
     * @throws RuntimeException if no main method exists.
     * @return a Class method.
     */
    protected Method getMainMethod(Class<?> mainClass) {
        String mainClassName = getMainClassName();

        try {
            // Only a public main(String[]) matches, because getMethod sees public members only.
            // That includes ones inherited from superclasses.
            Class<?>[] parameterTypes = new Class<?>[] {String[].class};
            Method result = mainClass.getMethod("main", parameterTypes);
            return result;
        }
        catch (NoSuchMethodException e) {
            String message = "Main class (" + mainClassName + ") has no main method: " + e.getMessage();
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Invoke the main method passing the specified argument.
     *
     * @param mainMethod the java Method to invoke.
     * @param args the String array of arguments.
     */
    protected void invokeMainMethod(Method mainMethod, String[] args) {
        try {
            if (debug) {
                synchronized (err) {
                    err.print("Passing " + args.length + " args to main");
                    if (args.length > 0) err.print(":");
                    err.println();
                    for (int i = 0; i < args.length; i++) {
                        err.println("  " + i + ": " + args[i]);
                    }
                }
            }

            // The receiver is null because main is static. The array is wrapped in Object[] so
            // that invoke treats it as one argument and does not spread it as varargs.
            mainMethod.invoke(null, new Object[] {args});
        }
        catch (IllegalAccessException e) {
            String message = "Main method is not public: " + e.getMessage();
            throw new RuntimeException(message, e);
        }
        catch (InvocationTargetException e) {
            // The message uses the application's own exception, while the reflection wrapper stays
            // as the cause. A null cause falls back to the wrapper itself.
            Throwable t = e.getCause();
            if (t == null) t = e;
            String message = "Main method threw an exception: " + t.getMessage();
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Check if the current version is greater than or equal to the minimum required.
     *
     * @param  current the current Java Version.
     * @param  minRequired the minimum Java version required for this launcher.
     * @return true if current is greater than or equal to the minimum required.
     */
    public static boolean isRequiredVersion(String current, String minRequired) {
        // Each version is split on runs of non-digits and compared number by number. For example,
        // "1.8.0_291" becomes [1,8,0,291] and "1.8" becomes [1,8]. The first two parts are equal,
        // and 4 >= 2 parts, so the result is true. Comparing "11" with "1.8" gives 11 > 1, which
        // is true at the first part.
        String[] vals1 = current.split("[^\\d]+");
        String[] vals2 = minRequired.split("[^\\d]+");
        final int length = Math.min(vals1.length, vals2.length);
        for (int i = 0; i < length; i++) {
            // A string starting with a non-digit yields an empty first element. That element, or a
            // part too large for an int, makes Integer.valueOf throw NumberFormatException.
            final int v1 = Integer.valueOf(vals1[i]);
            final int v2 = Integer.valueOf(vals2[i]);
            if (v1 < v2) {
                return false;
            }
            else if (v1 > v2) {
                return true;
            }
        }

        // When all shared parts are equal, the longer version counts as newer or equal. So "1.8.0"
        // meets "1.8", but "1.8" does not meet "1.8.0".
        return Integer.compare(vals1.length, vals2.length) >= 0;
    }
}
