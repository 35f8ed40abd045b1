/*
 * Checks how data file names resolve through resolvers registered on the manager's static list, a
 * list every test in the JVM shares. The test makes an empty roads.shp in a temporary folder and
 * registers a directory resolver and a file-URL resolver. It then checks path, URL and LOD
 * lookups, removes both resolvers and checks the list is empty again.
 */
package ilog.views.maps.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.internalutil.LODResolver;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvMapDataPathManagerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void resolvesDataFilesThroughRegisteredResolvers() throws Exception {
        File data = dir.newFolder("data");
        File roads = new File(data, "roads.shp");
        assertTrue(roads.createNewFile());
        // Before any resolver is added the name must not resolve, which also requires that no
        // earlier test left a resolver registered.
        assertNull(IlvMapDataPathManager.ResolvePath("roads.shp"));

        IlvMapDataPathResolver files = new IlvDefaultDataPathResolver(data.getPath());
        IlvMapDataPathResolver urls = new IlvDefaultDataPathResolver("file:" + data.getPath());
        IlvMapDataPathManager.AddDataPathResolver(files);
        IlvMapDataPathManager.AddDataPathResolver(urls);
        // The finally block removes both resolvers even when an assertion fails, so the shared
        // list does not leak into later tests.
        try {
            assertEquals(roads.getPath(), IlvMapDataPathManager.ResolvePath("roads.shp"));
            assertNull(IlvMapDataPathManager.ResolvePath("rivers.shp"));
            // an existing absolute path or file URL is kept as it is
            assertEquals(roads.getAbsolutePath(), IlvMapDataPathManager.ResolvePath(roads.getAbsolutePath()));
            String url = roads.toURI().toURL().toString();
            assertEquals(url, IlvMapDataPathManager.ResolvePath(url));
            // the first resolver makes no URL from a plain directory, the second one does
            URL u = IlvMapDataPathManager.ResolveURL("roads.shp");
            // Both sides are made canonical, so two spellings of the same location still compare
            // equal.
            assertEquals(new File(u.getPath()).getCanonicalPath(), roads.getCanonicalPath());
            // a LOD file beside the map is found when no resolver knows it
            File lod = new File(dir.getRoot(), "world.lod");
            assertTrue(lod.createNewFile());
            URL map = new File(dir.getRoot(), "world.shp").toURI().toURL();
            assertEquals(lod.getPath(), new File(LODResolver.ResolvePath(map, "world.lod")).getPath());
            // roads.shp is not beside world.shp, so this lookup falls back to the registered
            // resolvers and yields the data folder's file.
            assertEquals(roads.getPath(), LODResolver.ResolvePath(map, "roads.shp"));
        } finally {
            assertTrue(IlvMapDataPathManager.RemoveDataPathResolver(files));
            assertTrue(IlvMapDataPathManager.RemoveDataPathResolver(urls));
        }
        assertFalse(IlvMapDataPathManager.GetDataPathResolvers().hasMoreElements());
        assertNull(IlvMapDataPathManager.ResolvePath("roads.shp"));
    }
}
