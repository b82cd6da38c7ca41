/*
 * Tests LauncherClassLoader built over a ClassPathConfig: which copy of a class it returns under
 * each delegation order, and how findLibrary resolves a native library name. Sample classes are
 * copied as bytecode from the test class path into a configured folder. That makes the same name
 * available both from the parent and from the launcher's own path.
 */
package com.torrotix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherClassLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each on the test class path and, copied, on the configured one. The class cache is JVM-wide, so each is looked up once. */
    public static class ParentFirstSample {
    }

    public static class ReverseSample {
    }

    @Test
    public void delegationOrderChoosesTheCopy() throws Exception {
        File classes = tmp.newFolder("classes");
        copyClass(ParentFirstSample.class, classes);
        copyClass(ReverseSample.class, classes);
        ClassPathConfig config = ClassPathConfig.load(Fixtures.config(tmp.newFile("cp.conf"), "dir " + classes));

        // With the flag false, the parent is asked first, so the class returned is the very Class
        // object the test itself was compiled against.
        LauncherClassLoader parentFirst = new LauncherClassLoader(config, false);
        assertSame(ParentFirstSample.class, parentFirst.loadClass(ParentFirstSample.class.getName()));

        LauncherClassLoader reverse = new LauncherClassLoader(config, true);
        // With the flag true, the loader defines its own copy from the configured folder, so the
        // class reports the launcher loader as its loader.
        assertSame(reverse, reverse.loadClass(ReverseSample.class.getName()).getClassLoader());
    }

    @Test
    public void findLibraryLooksInNativeDirs() throws Exception {
        File natives = tmp.newFolder("native");
        // mapLibraryName gives the platform file name for "sample", such as libsample.so on Linux.
        // An empty file is enough because only the returned path is checked.
        File library = new File(natives, System.mapLibraryName("sample"));
        Files.write(library.toPath(), new byte[0]);
        ClassPathConfig config = ClassPathConfig.load(Fixtures.config(tmp.newFile("cp.conf"), "nativedir " + natives));

        LauncherClassLoader loader = new LauncherClassLoader(config);
        assertEquals(library.getAbsolutePath(), loader.findLibrary("sample"));
        // A name with no matching file in any native folder gives null.
        assertNull(loader.findLibrary("absent"));
    }

    private static void copyClass(Class<?> cls, File classes) throws Exception {
        // A nested class keeps its binary name, so the path comes out like
        // com/torrotix/launcher/LauncherClassLoaderTest$ReverseSample.class.
        String path = cls.getName().replace('.', '/') + ".class";
        File target = new File(classes, path);
        target.getParentFile().mkdirs();
        try (InputStream in = cls.getClassLoader().getResourceAsStream(path)) {
            Files.copy(in, target.toPath());
        }
    }
}
