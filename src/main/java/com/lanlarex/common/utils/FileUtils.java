/*
 * Wraps FileOutputStream and Files for writing, appending and reading a whole file; each method
 * opens and closes the file within the call.
 */
package com.lanlarex.common.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

    /**
     * Replaces the file's contents.
     */
    public static void writeAllBytes(String path, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path, false)) {
            out.write(bytes);
        }
    }

    public static void appendAllBytes(String path, byte[] bytes) throws IOException {
        // Appends the whole array, from index 0 through its length.
        appendBytes(path, bytes, 0, bytes.length);
    }

    /**
     * Creates the file when it does not exist.
     */
    public static void appendBytes(String path, byte[] b, int off, int len) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(b, off, len);
        }
    }

    public static String readAllText(String path) throws IOException {
        // The bytes are decoded with the platform default charset.
        return new String(Files.readAllBytes(Paths.get(path)));
    }
}
