package ilog.views.maps.format;

import java.net.URL;

/**
 * Resolves the path of a data file.
 * @see IlvMapDataPathManager
 */
public interface IlvMapDataPathResolver {

    /**
     * Returns the resolved path of an existing file, or <code>null</code>.
     */
    String resolvePath(String path);

    /**
     * Returns the resolved URL of an existing resource, or <code>null</code>.
     */
    URL resolveURL(String path);
}
