package ilog.views.maps.format;

import java.io.File;
import java.net.URL;

/**
 * Simply prepend a directory to the specified file.
 */
public class IlvDefaultDataPathResolver implements IlvMapDataPathResolver {

    /**
     * Constructor.
     * @param dir The directory that will be added to all file names.
     */
    public IlvDefaultDataPathResolver(String dir) {
        // Without this check, concatenation would silently prepend the text "null" to every file
        // name.
        if (dir == null) {
            throw new IllegalArgumentException("Null directory");
        }
        this.directory = dir;
    }

    /**
     * Returns an absolute file name.
     * <p>
     * This method searches the specified file name under the specified data
     * directory. If found, an absolute file name is returned.
     * @param fileName The relative file name.
     * @return An absolute file name or <code>null</code> if not found.
     */
    public String resolvePath(String fileName) {
        // The result is absolute only if the directory is. Directory "data" and file "roads.shp"
        // give the relative "data/roads.shp" on Unix.
        String fullPath = directory + File.separator + fileName;
        File file = new File(fullPath);
        try {
            // A SecurityException thrown by exists() is reported as not found.
            return file.exists() ? fullPath : null;
        } catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * Returns an absolute file name.
     * <p>
     * This method searches the specified file name under the specified data
     * directory. If found, an absolute file name is returned.
     * @param fileName The relative file name.
     * @return An absolute URL or <code>null</code> if not found.
     */
    public URL resolveURL(String fileName) {
        URL url = null;
        try {
            // The directory must carry a URL protocol. If it does not, fileName alone is tried as
            // a full URL. Unlike resolvePath, existence is never checked.
            url = new URL(directory + "/" + fileName);
        } catch (Exception ex) {
            try {
                url = new URL(fileName);
            } catch (Exception ex1) {
                return null;
            }
        }
        return url;
    }

    String directory;
}
