package ilog.views.maps.internalutil;

import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.util.internal.IlvURLUtil;

import java.io.File;
import java.net.URL;

public class LODResolver {

    /**
     * Tries to resolve the path for a LOD file.
     * Uses {@link IlvMapDataPathManager#ResolvePath(String)} first.
     * <p>If {@link IlvMapDataPathManager#ResolvePath(String)} does not resolve the file, builds
     * the parent directory of the specified URL under the assumption that it
     * is a file and appends <code>lodFileName</code> to the path to make an
     * absolute path.
     * @param url A URL representing the URL of a LOD file.
     * @param lodFileName The relative path of the LOD file. The path can contain
     * several levels of subfolders. For example, lod/a/b/map.lod.
     */
    public static String ResolvePath(URL url, String lodFileName) {
	// A path known to the data path manager takes precedence over the URL's directory.
	String result = IlvMapDataPathManager.ResolvePath(lodFileName);
        if (result != null)
            return result;
        // Only file URLs have a directory to search. For example, file:/data/maps/world.shp with
        // lod/a/map.lod tries /data/maps/lod/a/map.lod.
        if (url != null && url.getProtocol().equals("file")) {
            File urlFile = IlvURLUtil.convertFileURLToFile(url);
            String directory = urlFile.getParent();
            if (directory != null) {
                String s = directory + File.separator + lodFileName;
                File f = new File(s);
                // A SecurityException from exists() is treated like a missing file.
                try {
                    if (f.exists())
                        return s;
                } catch (SecurityException e) {
                }
            }
        }
        // When unresolved, the relative name is returned unchanged.
        return lodFileName;
    }

}
