package ilog.views.maps.format;

import ilog.views.util.internal.IlvURLUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <code>IlvMapDataPathManager</code> is a utility class that resolves location
 * of resources.
 * <p>
 * <code>IlvMapDataPathManager</code> enables the application to register path
 * resolvers that are used to find the resources required by some map formats.
 * 
 * @see IlvMapDataPathResolver
 */
public class IlvMapDataPathManager {
    IlvMapDataPathManager() {}

    /**
     * Shared by all callers. Every method that touches it is synchronized on the class. Duplicates
     * are allowed, and a resolver added twice is consulted twice.
     */
    static Vector resolvers = new Vector();

    /**
     * Adds a <code>IlvMapDataPathResolver</code> instance to the list of
     * resolvers.
     * 
     * @param resolver
     *            the resolver to add.
     * @see IlvMapDataPathResolver
     * @see #RemoveDataPathResolver
     */
    public static synchronized void AddDataPathResolver(IlvMapDataPathResolver resolver) {
        // Null is rejected so the resolve loops can call every element without a check.
        if (resolver == null)
            throw new IllegalArgumentException("Null resolver");
        resolvers.add(resolver);
    }

    /**
     * Removes the specified <code>IlvMapDataPathResolver</code> instance from
     * the list of resolvers.
     * 
     * @param resolver
     *            the resolver to remove.
     * @see IlvMapDataPathResolver
     * @see #AddDataPathResolver
     */
    public static synchronized boolean RemoveDataPathResolver(IlvMapDataPathResolver resolver) {
        // Vector.remove drops only the first occurrence of a resolver added more than once.
        return resolvers.remove(resolver);
    }

    /**
     * Gets the <code>IlvMapDataPathResolver</code> instances registered with
     * this manager.
     * 
     * @see IlvMapDataPathResolver
     * @see #AddDataPathResolver
     * @see #RemoveDataPathResolver
     */
    public static synchronized Enumeration GetDataPathResolvers() {
        // The enumeration walks the live vector, not a snapshot, and the class lock is released as
        // soon as this returns.
        return resolvers.elements();
    }

    /**
     * Tries to locate the resource <code>path</code>. If <code>path</code> is
     * an absolute URL, the original path is returned. If the open fails (e.g.
     * if resource does not exists) it tries all the <code>PathResolvers</code>
     * registered with this manager. The resolvers are tried in the order they
     * were added.
     * 
     * @return the resolved path or <code>null</code> if none.
     * @param path
     *            the local resource path to resolve.
     */
    public static synchronized String ResolvePath(String path) {
        if (path == null)
            return null;
        try {
            // A string that parses as a URL is returned as is. For the file protocol, the file
            // must also open. Any failure falls through to the file and resolver checks.
            URL url = new URL(path);
            try {
                if ("file".equals(url.getProtocol()))
                    IlvURLUtil.openStream(url).close();
                return path;
            } catch (Exception e) {}
        } catch (MalformedURLException e) {}
        File file = new File(path);
        // Relative paths skip the existence check and go straight to the resolvers. A
        // SecurityException counts as not found.
        if (file.isAbsolute()) {
            try {
                if (file.exists())
                    return path;
            } catch (SecurityException e) {}
        }
        Vector resolverList = resolvers;
        int rcount = resolverList.size();
        // The first non-null answer wins, in registration order.
        for (int i = 0; i < rcount; i++) {
            String resolved = ((IlvMapDataPathResolver) resolverList.elementAt(i)).resolvePath(path);
            if (resolved != null)
                return resolved;
        }
        return null;
    }

    /**
     * Creates a URL object from <code>path</code> . The method tries resolving
     * <code>path</code> against the path resolvers, and if unsuccessful,
     * <code>path</code> is passed to {@link URL#URL} .
     * 
     * @param path
     *            the path to resolve.
     * @return the URL object of the resolved path or <code>null</code> if none.
     */
    public static synchronized URL ResolveURL(String path) {
        if (path != null) {
            Vector resolverList = resolvers;
            int rcount = resolverList.size();
            // Here the resolvers come before parsing the path as a URL, the reverse of
            // ResolvePath. If no resolver answers and the path is not a URL, the result is null.
            for (int i = 0; i < rcount; i++) {
                URL url = ((IlvMapDataPathResolver) resolverList.elementAt(i)).resolveURL(path);
                if (url != null)
                    return url;
            }
            try {
                return new URL(path);
            } catch (Exception ex) {}
        }
        return null;
    }
}
