/*
 * Tests Launcher from end to end: running a freshly compiled main from a configured path, refusing
 * bad command lines in a child JVM, naming the cause of each launch error, and comparing version
 * strings. A launch replaces the thread's context class loader with a LauncherClassLoader. The
 * loader captured when each test instance is built is put back after every test, so one test
 * cannot leak its loader into the next.
 */
package com.torrotix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

    @After
    public void restoreContextLoader() {
        Thread.currentThread().setContextClassLoader(contextLoader);
    }

    /** The application is compiled here so that its classes are on the configured path only. */
    @Test
    public void launchRunsMainFromTheConfiguredPath() throws Exception {
        File src = tmp.newFolder("src");
        File classes = tmp.newFolder("classes");
        File app = new File(src, "LaunchedApp.java");
        File helper = new File(src, "LaunchedHelper.java");
        // Main returns nothing, so the app reports its arguments through a system property, joined
        // by a helper class that has to be found on the configured path.
        Files.write(app.toPath(), ("public class LaunchedApp { public static void main(String[] args) {"
                + " System.setProperty(\"launched.args\", LaunchedHelper.join(args)); } }").getBytes(StandardCharsets.UTF_8));
        Files.write(helper.toPath(), ("public class LaunchedHelper { static String join(String[] args) {"
                + " return String.join(\",\", args); } }").getBytes(StandardCharsets.UTF_8));
        // The system Java compiler returns 0 on success. It exists only when the tests run on a
        // JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.getPath(), app.getPath(), helper.getPath()));
        File helperClass = new File(classes, "LaunchedHelper.class");
        // The helper class is moved into a jar and its class file deleted. LaunchedHelper can then
        // load only through the jardir line, while LaunchedApp comes from the dir line.
        Fixtures.jar(new File(tmp.getRoot(), "jars/helper.jar"), helperClass.getName(), Files.readAllBytes(helperClass.toPath()));
        assertTrue(helperClass.delete());
        File conf = Fixtures.config(tmp.newFile("app.conf"), "dir " + classes, "jardir " + tmp.getRoot() + "/jars");

        // The second argument contains a space, so the expected "a,b c" shows that the arguments
        // reach main unsplit and in order.
        new Launcher(false, false, System.err, ClassPathConfig.load(conf), "LaunchedApp").launch(new String[] {"a", "b c"});

        assertEquals("a,b c", System.getProperty("launched.args"));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        assertTrue(loader instanceof LauncherClassLoader);
        // LaunchedApp is on the configured path only, so the context loader defines it itself.
        assertSame(loader, loader.loadClass("LaunchedApp").getClassLoader());
    }

    @Test
    public void commandLineRefusesBadStarts() throws Exception {
        String launcher = Launcher.class.getName();
        // Each case runs in its own JVM and must exit with status 1. One argument prints the usage
        // line, a missing config is reported, and a minimum Java version of 99 is above any
        // version running the test.
        assertChildFails("Usage: java -jar launcher.jar <classpath-config> <main-class>", launcher, "only-one-arg");
        assertChildFails("does not exist", launcher, new File(tmp.getRoot(), "missing.conf").getPath(), "Main");
        assertChildFails("Java 99 or higher is required", "-Dmin.java.version=99", launcher, "any.conf", "Main");
    }

    @Test
    public void launchErrorsNameTheirCause() {
        assertLaunchFails("Main class (com.torrotix.launcher.NoSuchLaunchedMain) could not be loaded",
                "com.torrotix.launcher.NoSuchLaunchedMain");
        // LauncherTest is found, but it has no main method.
        assertLaunchFails("Main class (" + LauncherTest.class.getName() + ") has no main method", LauncherTest.class.getName());
        assertLaunchFails("Main method threw an exception: thrown by main", ThrowingMain.class.getName());
    }

    @Test
    public void isRequiredVersionComparesNumberByNumber() {
        // Versions are compared number by number. 1.8.0_291 against 1.8 matches 1 and 8 and then
        // passes, because no required numbers remain. 11 beats 1 at once. 1.8 fails against 1.8.0
        // because it runs out of numbers first, and 1.7 is below 1.8.
        assertTrue(Launcher.isRequiredVersion("1.8.0_291", "1.8"));
        assertTrue(Launcher.isRequiredVersion("11", "1.8"));
        assertFalse(Launcher.isRequiredVersion("1.8", "1.8.0"));
        assertFalse(Launcher.isRequiredVersion("1.7.0_80", "1.8"));
    }

    public static class ThrowingMain {
        public static void main(String[] args) {
            throw new IllegalStateException("thrown by main");
        }
    }

    private void assertLaunchFails(String message, String mainClassName) {
        // An empty ClassPathConfig leaves the parent path to resolve the main class. Only the
        // start of the message is checked, since the cause's text may follow it.
        Launcher launcher = new Launcher(false, false, System.err, new ClassPathConfig(), mainClassName);
        RuntimeException e = assertThrows(RuntimeException.class, () -> launcher.launch(new String[0]));
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }

    /** Runs java -cp (the compiled main classes) with the given arguments in a child JVM. */
    private void assertChildFails(String expectedOutput, String... javaArgs) throws Exception {
        // The code source of Launcher is the folder or jar holding the main classes, and the child
        // JVM runs with it as its only class path.
        File classes = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes.getPath()));
        command.addAll(Arrays.asList(javaArgs));
        File output = tmp.newFile();
        // Standard error is merged into the output file, so messages printed on either stream are
        // checked.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        assertEquals(1, process.waitFor());
        String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains(expectedOutput));
    }
}
