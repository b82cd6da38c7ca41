/*
 * Writes test inputs to disk. config stores each given string as one UTF-8 line. jar writes an
 * archive holding a single entry with the given bytes, creating missing parent folders first. Both
 * return the file they were handed, so a call can be nested inside a load or a path expression.
 */
package com.torrotix.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Writes the files the tests launch from: classpath configs and jars. */
final class Fixtures {
    private Fixtures() {
    }

    static File config(File file, String... lines) throws IOException {
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    static File jar(File file, String entryName, byte[] content) throws IOException {
        // Only jar creates parent folders, because callers pass paths such as jars/helper.jar
        // under folders that do not exist yet. config needs its folder to exist already.
        file.getParentFile().mkdirs();
        // Closing the stream at the end of the try block finishes the archive, so the jar is
        // complete before it is returned.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new JarEntry(entryName));
            out.write(content);
        }
        return file;
    }
}
