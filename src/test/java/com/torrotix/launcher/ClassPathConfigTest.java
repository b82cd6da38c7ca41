/*
 * Tests ClassPathConfig.load against config files that Fixtures writes into a temporary folder. It
 * checks the URLs and native directories produced by each line kind, the errors raised for bad
 * input, and how far a !fail-on-conflict flag reaches. Expected paths are built from the canonical
 * root. The platform folders that replace __DETECT__ are read by reflection from ClassPathConfig
 * itself, so the expectation matches whatever platform runs the test.
 */
package com.torrotix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassPathConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsEachLineKind() throws Exception {
        // The expected URLs are built from the canonical path of the root, so they only match if
        // load resolves the configured paths to the same form.
        File root = tmp.getRoot().getCanonicalFile();
        File classes = tmp.newFolder("classes");
        File jars = tmp.newFolder("jars");
        File set = tmp.newFolder("set");
        // The jardir folder gets a lower-case jar, an upper-case .JAR, a non-jar file and a jar in
        // a subfolder. The set folder gets a top-level jar and a nested one.
        File[] files = {new File(jars, "b.jar"), new File(jars, "a.JAR"), new File(jars, "notes.txt"), new File(jars, "sub/c.jar"),
                        new File(set, "b.jar"), new File(set, "a/z.jar")};
        for (File file : files) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        // Besides one line of each kind, the config has a full comment line, a trailing comment, a
        // repeated file line, a dir line with no path and an unknown keyword. None of these may
        // add an entry of its own.
        File conf = Fixtures.config(tmp.newFile("cp.conf"),
                "# a comment line",
                "file " + root + "/lib/one.jar   # a trailing comment",
                "dir " + classes,
                "jardir " + jars,
                "set " + set,
                "file " + root + "/lib/one.jar",
                "dir",
                "unknown " + root + "/ignored.jar",
                "nativedir " + root + "/native",
                "nativedir " + root + "/detect/__DETECT__");

        ClassPathConfig config = ClassPathConfig.load(conf);

        // The expected order is: one.jar once, with the repeat dropped; classes/ with a trailing
        // slash marking a directory; then a.JAR before b.jar from the jardir, with notes.txt and
        // sub/c.jar left out; then both set jars, nested a/z.jar before b.jar. So jardir reads one
        // level and matches .jar in any case, while set also descends into subfolders.
        assertArrayEquals(new URL[] {url(root, "lib/one.jar"), url(root, "classes/"), url(root, "jars/a.JAR"), url(root, "jars/b.jar"),
                                     url(root, "set/a/z.jar"), url(root, "set/b.jar")}, config.getUrlArray());
        // __DETECT__ becomes two nested folders, the OS name and then the architecture.
        File detected = new File(new File(new File(root, "detect"), detected("getOs")), detected("getArch"));
        assertArrayEquals(new File[] {new File(root, "native"), detected}, config.getNativePathElementArray());
    }

    @Test
    public void refusesBadConfigs() throws Exception {
        // A space in a classpath file name makes load throw, and only the start of the message is
        // checked.
        File withSpace = Fixtures.config(tmp.newFile("space.conf"), "file " + tmp.getRoot() + "/my lib.jar");
        Throwable refused = assertThrows(Throwable.class, () -> ClassPathConfig.load(withSpace));
        assertTrue(refused.getMessage(), refused.getMessage().contains("File names for classpath may only contain"));

        File missing = new File(tmp.getRoot(), "missing.conf");
        RuntimeException notFound = assertThrows(RuntimeException.class, () -> ClassPathConfig.load(missing));
        assertTrue(notFound.getMessage(), notFound.getMessage().endsWith("does not exist"));
    }

    @Test
    public void failOnConflictAppliesToItsOwnLineOnly() throws Exception {
        File jars = tmp.newFolder("conflicting");
        Fixtures.jar(new File(jars, "a.jar"), "same/resource.txt", new byte[] {1});
        Fixtures.jar(new File(jars, "b.jar"), "same/resource.txt", new byte[] {2});

        // The flag on the dir line does not carry over to the jardir line, so both jars holding
        // the same entry are kept: three URLs, the root directory plus a.jar and b.jar.
        File otherLine = Fixtures.config(tmp.newFile("other.conf"), "dir " + tmp.getRoot() + " !fail-on-conflict", "jardir " + jars);
        assertEquals(3, ClassPathConfig.load(otherLine).getUrlArray().length);

        File ownLine = Fixtures.config(tmp.newFile("own.conf"), "jardir " + jars + " !fail-on-conflict");
        // With the flag on its own line, the duplicate resource makes load throw
        // ClasspathConflict.
        assertThrows(ClasspathConflict.class, () -> ClassPathConfig.load(ownLine));
    }

    private static URL url(File root, String path) throws Exception {
        return new File(root, path).toURI().toURL();
    }

    /** What ClassPathConfig itself detects for __DETECT__, so that no platform is assumed here. */
    private static String detected(String method) throws Exception {
        // Both methods are static and take no arguments, hence the empty parameter list and the
        // null receiver. setAccessible is needed because they are not public.
        Method detect = ClassPathConfig.class.getDeclaredMethod(method);
        detect.setAccessible(true);
        return (String) detect.invoke(null);
    }
}
