/*
 * Static file helpers built on the app's private internal and external files directories, which
 * are found through SafeApplication's context. It also offers plain read, overwrite and recursive
 * delete. Directory paths are resolved on every call, so the application context must exist before
 * any helper here, or AppConstants.tempImagePath, is used.
 */
package com.lorretix.cse.arkenstone.safe_beta.prefs;

import android.content.Context;
import android.util.Log;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static class containing some File Handling functions like writing to and reading from files.
 *
 */
public class FileUtils {
    /**
     * Clear specified directory.
     */
    public static void clearDirectory(File dir) {
        // Removes everything inside dir but keeps dir itself. Subdirectories are emptied
        // depth-first by deleteRecursive.
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File f : files) {
            if (f.isDirectory())
                deleteRecursive(f);
            else
                f.delete();
        }
    }

    /**
     * Read Stream given the InputStream.
     */
    private static String readStream(InputStream is) throws IOException {
        // Reads with the platform default charset and rejoins lines with "\n", so "a\r\nb" becomes
        // "a\nb\n". Every line, including the last, ends with a newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }

        // Closing the reader also closes the wrapped stream.
        reader.close();

        return sb.toString();
    }


    /**
     * Returns a File object representing file with the specified parent directory and name.
     *
     * @param directory Directory containing the file.
     * @param fileName  Name of the file.
     */
    public static File childFile(File directory, String fileName) {
        return new File(directory, fileName);
    }

    public static File getExternalFile(String fileName) {
        // Only builds the path; unlike getOrCreateExternalDir, nothing is created on disk.
        return new File(getExternalFilesDirectory().getAbsolutePath(), fileName);
    }

    public static File getInternalFile(String fileName) {
        return childFile(getInternalFilesDirectory(), fileName);
    }

    public static File getOrCreateExternalDir(String dirName) {
        File dir = new File(getExternalFilesDirectory().getAbsolutePath(), dirName);
        // mkdirs also creates missing parent directories. Its result is not checked, so the
        // returned File may not exist if creation failed.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File getOrCreateInternalDir(String dirName) {
        File dir = new File(getInternalFilesDirectory(), dirName);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * delete contents of File recursively.
     */
    static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a nonempty directory. Failures
        // of individual deletes are ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * Gets File Object which represents external private application data directory.
     */
    public static File getExternalFilesDirectory() {
        // getExternalFilesDir can return null when shared storage is unavailable, and the external
        // helpers above then throw NullPointerException.
        return SafeApplication.getAppContext().getExternalFilesDir(null);
    }

    /**
     * Gets File Object which represents internal private application data directory.
     */
    public static File getInternalFilesDirectory() {
        return SafeApplication.getAppContext().getFilesDir();
    }

    /**
     * Read the contents of the file at the given path.
     */
    public static String readFile(String fileName) throws IOException {
        File file = new File(fileName);
        FileInputStream fis = new FileInputStream(file);
        String string;
        try {
            string = readStream(fis);
        } finally {
            fis.close();
        }
        return string;
    }

    /**
     * write data to a file with specified file name and context.
     */
    public static void writeFile(String fileName, String data, Context context) {
        try {
            // FileWriter truncates an existing file, so data replaces its whole content. The
            // context argument is not used.
            BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
            try {
                bw.write(data);
            } finally {
                bw.close();
            }
        } catch (IOException e) {
            // Write failures are logged and swallowed, so callers cannot tell whether the write
            // succeeded.
            Log.e("FileUtils", "File write failed: " + e.toString());
        }
    }
}
