package jp.co.valvilio.appmarket.common.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for file.
 */
public final class FileUtil {

    /**
     * Get all files from directory and subdirectories.
     *
     * @param dir target directory
     * @return list of all files
     */
    public static List<File> filesRecursive(final File dir) {
        if (dir == null) {
            throw new NullPointerException("dir is null");
        }
        if (!dir.exists()) {
            throw new IllegalArgumentException("not exists " + dir.getAbsolutePath());
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("not directory " + dir.getAbsolutePath());
        }
        // Entries whose names start with "." are skipped together with their whole subtree. The
        // order follows listFiles(), which is not sorted.
        List<File> result = new ArrayList<File>();
        for (File file : dir.listFiles()) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                result.addAll(filesRecursive(file));
            } else {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Get all files from directory and subdirectories.
     *
     * @param dir target directory
     * @return list of all file names
     */
    public static List<String> filenamesRecursive(final File dir) {
        if (dir == null) {
            throw new NullPointerException("dir is null");
        }
        if (!dir.exists()) {
            throw new IllegalArgumentException("not exists " + dir.getAbsolutePath());
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("not directory " + dir.getAbsolutePath());
        }
        // Only bare names are collected, not paths, so files with the same name in different
        // subdirectories appear more than once.
        List<String> result = new ArrayList<String>();
        for (File file : dir.listFiles()) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                result.addAll(filenamesRecursive(file));
            } else {
                result.add(file.getName());
            }
        }
        return result;
    }

    /**
     * Delete all files from directory and subdirectories.
     *
     * @param dir target directory.
     */
    public static void deleteRecursive(final File dir) {
        if (dir == null) {
            throw new NullPointerException("dir is null");
        }
        if (!dir.exists()) {
            throw new IllegalArgumentException("not exists " + dir.getAbsolutePath());
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("not directory " + dir.getAbsolutePath());
        }
        // Only files are deleted. The directory itself and its subdirectories remain, and
        // dot-named entries and everything under them are left untouched.
        for (File file : dir.listFiles()) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                deleteRecursive(file);
            } else {
                file.delete();
            }
        }
    }

    /**
     * Creates or truncates the target file. Copying runs to the end of the stream. The input
     * stream is left open for the caller to close.
     */
    public static void writeFile(File file, InputStream is) throws IOException {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int size;
            while ((size = is.read(buf)) != -1) {
                os.write(buf, 0, size);
            }
        } finally {
            // Closing happens in finally so the file handle is released even when a read or write
            // throws.
            if (os != null) {
                os.close();
            }
        }
    }
}
