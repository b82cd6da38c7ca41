/*
 * Builds an ordered list of class path URLs and native library directories, either through the add
 * methods or by reading a line-based config file. Each config line holds a keyword and a path.
 * readConfig canonicalizes the path and dispatches to the matching add method, which turns files
 * into file URLs and appends them, skipping URLs already present. Jar directories and jar sets are
 * sorted by path and can be scanned for resources found in more than one jar, failing with
 * ClasspathConflict when that line asks for it. getUrlArray and getNativePathElementArray return
 * new arrays in insertion order.
 */
package com.torrotix.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public class ClassPathConfig {
    /**
     * Read once at class initialization; when true, each add logs what it did and the jar conflict
     * scan runs even for lines without the fail option.
     */
    private static final boolean debug = Launcher.debug();

    // Class path config keyword types
    private static final String FILE =   "file";
    private static final String DIR =    "dir";
    private static final String SET =    "set";
    /**
     * jardir adds only the jars directly inside a directory, while set also descends into its
     * subdirectories.
     */
    private static final String JARDIR = "jardir";
    /**
     * A nativedir path ending in __DETECT__ gets the OS and architecture names appended as two
     * further directory levels.
     */
    private static final String NATIVEDIR = "nativedir";
    
    // The postfix to a nativedir name which causes the class path config to
    // automatically add the OS and architecture of the platform to the native
    // library path
    private static final String __DETECT__ = "__DETECT__";
    
    // We only allow simple filenames (very restrictive)
    private static final String FILE_NAME_MATCHER_STRING = "[0-9A-Za-z_\\-\\.]+";
    /**
     * getFileUrl applies this to the last name component only, so parent directories may hold
     * other characters, but a jar named with a space, for example, is rejected.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile(FILE_NAME_MATCHER_STRING);

    // Options for class path files
    private static final String FAIL_ON_CONFLICT = "!fail-on-conflict";

    private static final String JAREXT = ".jar";

    /**
     * Keeps files whose path ends in .jar in any letter case, plus every directory so that the
     * recursive walk can descend into it.
     */
    static class AllJarsFileFilter implements FileFilter {

        public boolean accept(File pathname) {
            return (pathname.isFile() && endsWithIgnoreCase(pathname.getPath(), JAREXT)) || pathname.isDirectory();
        }

        /**
         * Compares the tail of str with suffix ignoring case, giving false when either is null or
         * str is shorter; "a.JAR" against ".jar" gives true.
         */
        private boolean endsWithIgnoreCase(String str, String suffix) {
            boolean result = false;
            if (suffix != null && str != null) {
                int suffixLen = suffix.length();
                int strLen = str.length();
                if (strLen >= suffixLen) {
                    result = str.substring(strLen - suffixLen).equalsIgnoreCase(suffix);
                }
            }
            return result;
        }
    }
    
    private static final AllJarsFileFilter FILTER = new AllJarsFileFilter(); 

    /**
     * Depth-first walk in which each directory's entries are sorted by full path and a
     * subdirectory's jars go where it sorts, so a/b/x.jar comes before a/c.jar; a missing or
     * unreadable directory gives an empty list.
     */
    private static List<File> getAllJarsRecursively(File dir) {
        List<File> result = new ArrayList<File>();
        File[] fileArray = dir.listFiles(FILTER);
        sort(fileArray);
        if (fileArray != null) {
            for (File file : fileArray) {
                if (file.isFile()) {
                    result.add(file);
                }
                else if (file.isDirectory()) {
                    result.addAll(getAllJarsRecursively(file));
                }
            }
        }
        return result;
    }

    /**
     * Cuts the line at the first '#', trims it and maps an empty result to null, so blank and
     * comment-only lines are skipped; "dir lib # x" becomes "dir lib".
     */
    private static String trimToNull(String str) {
        if (str != null) {
            int pound = str.indexOf('#');
            if (pound != -1) {
                str = str.substring(0, pound);
            }
            str = str.trim();
            if (str.length() == 0) {
                str = null;
            }
        }
        return str;
    }
    
    /**
     * Wraps the constructor's checked exceptions in RuntimeException; for FileNotFoundException it
     * checks the file again to say whether it is missing, not a regular file, or unreadable.
     */
    public static ClassPathConfig load(File classPathConfFile) {
        try {
            // Force a failure if the file doesn't exist or can't be read
            return new ClassPathConfig(classPathConfFile);
        }
        catch (FileNotFoundException e) {
            if (!classPathConfFile.exists()) {
                String message = "Classpath config ("
                    + classPathConfFile + ") does not exist";
                throw new RuntimeException(message, e);
            }
            else
            if (!classPathConfFile.isFile()) {
                String message = "Classpath config ("
                    + classPathConfFile + ") is not a file";
                throw new RuntimeException(message, e);
            }
            else {
                String message = "Classpath config ("
                    + classPathConfFile + ") cannot be read" + ": "
                    + e.getMessage();
                throw new RuntimeException(message, e);
            }
        }
        catch (IOException e) {
            String message = "Unable to read classpath config: "
                + e.getMessage();
            throw new RuntimeException(message, e);
        }
    }

	/**
	 * Substring tests run in a fixed order, and the order matters: "x86_64" contains "x86", so the
	 * 64-bit test comes first and "x86_64" yields "x64"; anything unmatched yields "unknown".
	 */
	private static String getArch() {
		String arch = System.getProperty("os.arch").toLowerCase(Locale.US);
		String result;
		if ((arch.indexOf("amd64") > -1) || (arch.indexOf("x64") > -1) || (arch.indexOf("x86_64") > -1)) {
			result = "x64";
		} else if ((arch.indexOf("x86") > -1) || (arch.indexOf("386") > -1) || (arch.indexOf("486") > -1) || (arch.indexOf("586") > -1)
				|| (arch.indexOf("686") > -1) || (arch.indexOf("pentium") > -1)) {
			result = "x86";
		} else if ((arch.indexOf("ia64") > -1) || (arch.indexOf("itanium") > -1) || (arch.indexOf("ia-64") > -1)) {
			result = "ia64";
		} else if ((arch.indexOf("ppc") > -1) || (arch.indexOf("powerpc") > -1)) {
			result = "ppc";
		} else if (arch.indexOf("sparc") > -1) {
			result = "sparc";
		} else if ((arch.indexOf("parisc") > -1) || (arch.indexOf("pa_risc") > -1) || (arch.indexOf("pa-risc") > -1)) {
			result = "parisc";
		} else if (arch.indexOf("alpha") > -1) {
			result = "alpha";
		} else if (arch.indexOf("mips") > -1) {
			result = "mips";
		} else if (arch.indexOf("arm") > -1) {
			result = "arm";
		} else {
			result = "unknown";
		}
		return result;
	}

	/**
	 * Lowercased names are matched in order; "Mac OS X" becomes "mac os x", which ends in "x" and
	 * gives "macosx", other mac names give "mac", and unmatched names give "unknown".
	 */
	private static String getOs() {
		String name = System.getProperty("os.name").toLowerCase(Locale.US);
		String result;
		if (name.indexOf("windows") > -1) {
			result = "windows";
		} else if (name.indexOf("os/2") > -1) {
			result = "os2";
		} else if (name.indexOf("netware") > -1) {
			result = "netware";
		} else if (name.indexOf("mac") > -1 && name.endsWith("x")) {
			result = "macosx";
		} else if (name.indexOf("mac") > -1) {
			result = "mac";
		} else if ((name.indexOf("sunos") > -1) || (name.indexOf("solaris") > -1)) {
			result = "solaris";
		} else if (name.indexOf("aix") > -1) {
			result = "aix";
		} else if (name.indexOf("hp-ux") > -1) {
			result = "hpux";
		} else if (name.indexOf("qnx") > -1) {
			result = "qnx";
		} else if (name.indexOf("linux") > -1) {
			result = "linux";
		} else if ((name.indexOf("z/os") > -1) || (name.indexOf("os/390") > -1)) {
			result = "zos";
		} else if (name.indexOf("os/400") > -1) {
			result = "os400";
		} else if (name.indexOf("vms") > -1) {
			result = "vms";
		} else if (name.indexOf("freebsd") > -1) {
			result = "freebsd";
		} else if (name.indexOf("irix") > -1) {
			result = "irix";
		} else if ((name.indexOf("osf1") > -1) || ((name.indexOf("digital") > -1) && (name.indexOf("unix") > -1))) {
			result = "osf1";
		} else {
			result = "unknown";
		}
		return result;
	}

    /**
     * Orders files by case-sensitive comparison of their full paths, so in one directory "B.jar"
     * sorts before "a.jar"; a null array is left alone.
     */
    private static void sort(File[] fileArray) {
        if (fileArray != null) {
            Arrays.sort(fileArray, new Comparator<File>()
            {
                public int compare(File first, File second) {
                    return first.getPath().compareTo(second.getPath());
                }
            });
        }
    }

    private final PrintStream err;
    /**
     * URLs in the order they were first added; addUrl keeps the list free of duplicates.
     */
    private List<URL> classPathElementList;
    /**
     * Native directories; unlike the URL list, duplicates are kept.
     */
    private List<File> nativePathElementList;
    /**
     * Set from the option on the config line being processed and read by checkForConflicts; each
     * line overwrites it.
     */
    private boolean failConflict = false;

    /**
     * Empty config for callers that fill it through the add methods.
     */
    public ClassPathConfig() {
        err = Launcher.err();
        classPathElementList = new ArrayList<URL>();
        nativePathElementList = new ArrayList<File>();
    }

    public ClassPathConfig(File config)
    throws IOException {
        this(config, Launcher.err());
    }

    /**
     * A null err falls back to Launcher.err(); opening the reader throws FileNotFoundException for
     * a missing or unreadable file, which load turns into a clearer message, and the reader is
     * closed even if a line fails.
     */
    public ClassPathConfig(File config, PrintStream err)
    throws IOException {
        this.err = (err != null) ? err : Launcher.err();
        classPathElementList = new ArrayList<URL>();
        nativePathElementList = new ArrayList<File>();

        if (debug) {
            this.err.println("Loading classpath config from " + config);
        }

        final FileReader fileReader = new FileReader(config);
        final BufferedReader reader = new BufferedReader(fileReader);

        try {
            readConfig(reader);
        }
        finally {
            reader.close();
        }
    }

    /**
     * A new array in insertion order, so changing it does not change this config.
     */
    public URL[] getUrlArray() {
        return classPathElementList.toArray(new URL[classPathElementList.size()]);
    }
    
    public File[] getNativePathElementArray() {
        return nativePathElementList.toArray(new File[nativePathElementList.size()]);
    }

    /**
     * Duplicates are found with List.contains, so URL.equals decides, and each addition scans the
     * whole list.
     */
    public void addUrl(URL url) {
        if (this.classPathElementList.contains(url) == false) {
            this.classPathElementList.add(url);
        }
        else if (debug) {
            this.err.println("Skipping redundant addition to classpath of "
                             + url);
        }
    }

    /**
     * A file name outside FILE_NAME_PATTERN makes getFileUrl throw, which reaches the caller as an
     * AssertionError; the file itself is not checked for existence.
     */
    public void addJarFile(File jarFile) {
        URL url;
        try {
            url = getFileUrl(jarFile);
        }
        catch (MalformedURLException impossible) {
            throw new AssertionError(impossible);
        }

        addUrl(url);

        if (debug) {
            this.err.println("Added file URL to classpath: " + url);
        }
    }

    public void addJarDirectory(File jarDirectory) {
        // Takes only regular files directly in the directory whose names end in .jar in any case;
        // subdirectories are ignored.
        final File[] list = jarDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File jar)
            {
                String jarName = jar.getName();

                return (jar.isFile() && endsWithIgnoreCase(jarName, JAREXT));
            }

            // regionMatches returns false for a negative start offset, so names shorter than the
            // suffix are rejected without an exception.
            private boolean endsWithIgnoreCase(String t, String suffix) {
                return t.regionMatches(true, t.length() - suffix.length(), suffix,
                        0, suffix.length());
            }
        });

        // list is null when the directory is missing or unreadable; then nothing is added and no
        // error is raised.
        sort(list);
        List<URL> elements = new ArrayList<URL>();
        if (list != null) {
            // The scan and all URL conversions finish before any URL is added, so a conflict or a
            // bad name leaves the list unchanged for this directory.
            checkForConflicts(Arrays.asList(list));

            try {
                for (File jar : list) {
                    URL url = getFileUrl(jar);
                    elements.add(url);
                }
            }
            catch (MalformedURLException impossible) {
                throw new AssertionError(impossible);
            }
        }

        for (URL url : elements) {
            addUrl(url);
        }

        if (debug) {
            for (URL url : elements) {
                this.err.println("Added jardir URL to classpath: " + url);
            }
        }
    }

    /**
     * The URL comes from the absolute path, so a relative argument is resolved against the working
     * directory at call time.
     */
    public void addClassesDirectory(File classesDirectory) {
        URL url;
        try {
            String path = classesDirectory.getAbsolutePath();
            if (!path.endsWith(File.separator)) {
                path = path + File.separator;
            }
            File directory = new File(path);
            url = getFileUrl(directory);
        }
        catch (MalformedURLException impossible) {
            throw new AssertionError(impossible);
        }

        addUrl(url);

        if (debug) {
            this.err.println("Added dir URL to classpath: " + url);
        }
    }

    /**
     * Collects jars from the whole tree in sorted depth-first order, scans them for conflicts and
     * converts them all before adding any, so a failure leaves the list as it was; a missing
     * directory adds nothing.
     */
    public void addJarSet(File setDirectory) {
        List<URL> elements = new ArrayList<URL>();

        try {
            List<File> jarFiles = getAllJarsRecursively(setDirectory);

            checkForConflicts(jarFiles);

            for (File file : jarFiles) {
                URL url = getFileUrl(file);
                elements.add(url);
            }
        }
        catch (MalformedURLException impossible) {
            throw new AssertionError(impossible);
        }

        for (URL e : elements) {
            addUrl(e);
        }

        if (debug) {
            for (URL url : elements) {
                this.err.println("Added set URL to classpath: " + url);
            }
        }
    }
    
    /**
     * The directory is not checked for existence, and a repeat is added again.
     */
    public void addNativeLibraryDirectory(File nativeLibraryDirectory) {
        String path = nativeLibraryDirectory.getAbsolutePath();
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        File directory = new File(path);
        
        nativePathElementList.add(directory);
        
        if (debug) {
            this.err.println("Added nativedir path to native search path: "
                    + directory);
        }
    }

    /**
     * Splits each line at the first run of whitespace into keyword and path, so paths may hold
     * spaces; single-word lines and unknown keywords are skipped, and "jardir lib/ext
     * !fail-on-conflict" scans lib/ext and throws on any conflict.
     */
    private void readConfig(BufferedReader reader) throws IOException {
        // Read each line of the config
        String line = reader.readLine();
        while (line != null) {
            line = trimToNull(line);
            if (line != null) {
                String[] parts = line.split("\\s+", 2);
                if (parts.length != 2) {
                    // Improperly formatted line is silently ignored.
                }
                else {
                    String type = parts[0];
                    String path = parts[1];

                    // The option must be the last text on the line, and it is removed together
                    // with the whitespace before it.
                    this.failConflict = path.endsWith(FAIL_ON_CONFLICT);
                    if (this.failConflict) {
                        path = path.substring(0, path.length() - FAIL_ON_CONFLICT.length());
                        path = path.trim();
                    }

                    File file;
                    if (type.equals(FILE)) {
                        file = makeFile(path);
                        addJarFile(file);
                    }
                    else if (type.equals(DIR)) {
                        file = makeFile(path);
                        addClassesDirectory(file);
                    }
                    else if (type.equals(JARDIR)) {
                        file = makeFile(path);
                        addJarDirectory(file);
                    }
                    else if (type.equals(SET)) {
                        file = makeFile(path);
                        addJarSet(file);
                    }
                    else if (type.equals(NATIVEDIR)) {
                        // On 64-bit Linux, "nativedir native/__DETECT__" loses its suffix,
                        // "native/" is made canonical, and native/linux/x64 is added.
                        if (path.endsWith(__DETECT__)) {
                            path = path.substring(0, path.length() - __DETECT__.length());
                            file = join(makeFile(path), getOs(), getArch());
                        }
                        else {
                            file = makeFile(path);
                        }
                        
                        addNativeLibraryDirectory(file);
                    }
                    // All other strings are ignored
                }
            }
            line = reader.readLine();
        }
    }

    /**
     * Checks only the last name component, then converts through toURI, which gives a file: URL.
     */
    private URL getFileUrl(File file) throws MalformedURLException {
        if (!FILE_NAME_PATTERN.matcher(file.getName()).matches()) {
            throw new MalformedURLException("File names for classpath may only contain A-Z a-z 0-9 . _ and - characters.  Invalid url: " + file.getAbsolutePath());
        }
        return file.toURI().toURL();
    }

    /**
     * Both kinds of slash become the platform separator, so config files may use either;
     * getCanonicalFile then resolves relative paths against the working directory and removes "."
     * and ".." parts, and its IOException reaches load.
     */
    private File makeFile(String path) throws IOException {
        path = path.trim();
        path = path.replace('/', File.separatorChar);
        path = path.replace('\\', File.separatorChar);

        File file = new File(path);
        file = file.getCanonicalFile();
        return file;
    }
    
    /**
     * Appends each name as a child path; base /opt/n with "linux" and "x64" gives
     * /opt/n/linux/x64.
     */
    private File join(File base, String... names) {
        for (String name : names) {
            base = new File(base, name);
        }
        return base;
    }

    /**
     * Runs only in debug mode or when the current line set the option, and logs every file entry
     * outside META-INF that appears in more than one jar. Jars that cannot be opened are logged
     * with a stack trace and skipped, and the exception comes only after all jars are scanned, so
     * every conflict is printed first.
     */
    private void checkForConflicts(List<File> jarFiles) {
        if (debug || failConflict) {
            Map<String, File> resources = new HashMap<String, File>();

            boolean conflictDetected = false;
            for (File file : jarFiles) {
                try {
                    JarFile jar = new JarFile(file);

                    try {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            String resource = entry.getName();
                            // Directory entries are skipped, and META-INF is matched as a
                            // case-sensitive prefix.
                            if (!entry.isDirectory() && !resource.startsWith("META-INF")) {
                                // put returns the jar recorded earlier and stores the current one,
                                // so a resource found in three jars is reported twice, each time
                                // against the jar seen just before.
                                File priorFile = resources.put(entry.getName(), file);
                                if (priorFile != null) {
                                    err.println(String.format("Detected classpath conflict. Resource %s found in both %s and %s", resource, file, priorFile));
                                    conflictDetected = true;
                                }
                            }
                        }
                    }
                    finally {
                        jar.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace(err);
                }
            }

            // With debug on but the option off, conflicts are only printed.
            if (this.failConflict && conflictDetected) {
                String msg = "A critical classpath conflict was detected.";
                throw new ClasspathConflict(msg);
            }
        }
    }
}
