/*
 * Makes, and later deletes, the temporary files that hold raster pixels. createTempFile makes a
 * file in the system temporary directory and marks it for deletion at exit. releaseTempFile
 * schedules an earlier deletion on one shared daemon timer, created on first use.
 */
package ilog.views.maps.raster;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Creates the temporary files that hold raster pixels out of memory, and deletes them once
 * their owner releases them (or when the program ends).
 */
public class IlvRasterTemporaryFileManager
{
    private static Timer timer;

    private IlvRasterTemporaryFileManager() {
    }

    /**
     * Creates a temporary file for an owner; the name is used as the file name prefix.
     */
    public static File createTempFile(Object owner, String name) throws IOException {
        // Characters other than letters, digits, underscore, dot and dash become underscores, so
        // "a b" gives "a_b".
        String prefix = name == null ? "raster" : name.replaceAll("[^A-Za-z0-9_.-]", "_");
        // File.createTempFile refuses prefixes shorter than three characters, so "x" becomes
        // "x___".
        if (prefix.length() < 3)
            prefix = prefix + "___";
        File f = File.createTempFile(prefix, ".ras");
        f.deleteOnExit();
        return f;
    }

    /**
     * Deletes a temporary file of an owner after a delay, in milliseconds, which leaves time to
     * the owner's mapping to be dropped.
     */
    public static synchronized void releaseTempFile(Object owner, final File file, int delay) {
        if (file == null)
            return;
        // Created lazily under the class lock, so at most one timer exists. Its daemon thread does
        // not keep the program running for pending deletions.
        if (timer == null)
            timer = new Timer("IlvRasterTemporaryFileManager", true);
        // Timer rejects a negative delay, so the delay is clamped to 0.
        timer.schedule(new TimerTask() {
                public void run() {
                    // If this deletion fails, the file is still marked for deletion at exit.
                    file.delete();
                }
            }, Math.max(0, delay));
    }
}
