/*
 * Checks a GTOPO30 elevation raster end to end. writeRaster creates the raster in the temporary
 * folder as a text header and a grid of big-endian 16-bit cells, and must run before a reader is
 * given the path. loadRaster then wires the reader, data source, data source model and layer tree,
 * and starts the source. The raster is checked for placement, pixel colors, altitude queries and a
 * save and reload. draw renders through a fixed transformer, so pixel positions map to known
 * cells.
 */
package ilog.views.maps.raster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAltitudeProviderProperty;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.datasource.IlvDefaultMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.format.dem.IlvGTopo30Reader;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvRasterElevationViewTest {

    /**
     * JUnit gives each test a fresh folder and removes it afterwards, so the e.hdr and e.dem names
     * never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // 2 x 2 cells of 1 degree, upper left cell centered on 2.5E 46.5N
    private static final short[] ELEVATIONS = { 2200, 500, -9999, 0 };

    /**
     * A GTOPO30 elevation raster loaded by a data source shows in a view in the colors of
     * the elevation color model, and the manager's altitude provider reads its altitudes.
     */
    @Test
    public void elevationRasterShowsAndGivesAltitudes() throws Exception {
        IlvManager manager = new IlvManager();
        IlvDefaultMapDataSource source = loadRaster(manager);

        // Object 0 of the insertion layer is the graphic built from the raster.
        IlvGraphic icon = source.getInsertionLayer().getManagerLayer().getObject(0);
        assertTrue(icon instanceof IlvRasterIcon);
        // manager coordinates of a geographic map: longitude, -latitude, in degrees
        IlvRect r = icon.boundingBox();
        // ULXMAP 2.5 is the center of the upper-left cell, so the left edge is 2.0. ULYMAP 46.5
        // puts the top edge at 47N, stored as y = -47. Two 1-degree cells give width 2.
        assertEquals(2, r.x, 1e-4);
        assertEquals(-47, r.y, 1e-4);
        assertEquals(2, r.width, 1e-4);

        BufferedImage screen = draw(manager);
        // 2200 m, between (102, 102, 39) at 2000 m and (210, 210, 210) at 2500 m, is red 145
        // and blue 107, as the elevation color model documents
        int c = screen.getRGB(5, 5);
        assertEquals(145, (c >> 16) & 0xff);
        assertEquals(107, c & 0xff);
        // Pixel (5, 15) falls in the lower-left cell, which holds -9999. That matches NODATA, so
        // the alpha byte is 0.
        assertEquals(0, screen.getRGB(5, 15) >>> 24); // no data: transparent

        // 3.2E 46.7N falls in the upper-right cell (3 to 4E, 46 to 47N), which holds 500. The
        // provider takes radians.
        double lon = Math.toRadians(3.2), lat = Math.toRadians(46.7);
        assertEquals(500, IlvAltitudeProviderProperty.GetAltitudeProvider(manager)
                     .getAltitude(manager, lon, lat, 0), 0);
        // 2.5E 45.5N is the center of the no-data cell, which gives NaN instead of -9999.
        assertTrue(Double.isNaN(IlvAltitudeProviderProperty.GetAltitudeProvider(manager)
                                .getAltitude(manager, Math.toRadians(2.5), Math.toRadians(45.5), 0)));
    }

    /**
     * Without a map transformation, the tiles of a raster are placed through the inverse of its
     * reader's internal transformation, in the geographic kernel system: radians, y = -latitude.
     */
    @Test
    public void tilesWithoutMapTransformationAreInKernelCoordinates() throws Exception {
        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(writeRaster().getPath());
        // The loader is reached directly. getBounds(0, 0, 2, 2) covers the whole grid.
        IlvRect r = ((IlvMapRasterGeometry) reader.getNextFeature().getGeometry())
            .loader.getBounds(0, 0, 2, 2);
        assertEquals(Math.toRadians(2), r.x, 1e-6);
        assertEquals(Math.toRadians(-47), r.y, 1e-6);
        assertEquals(Math.toRadians(2), r.width, 1e-6);
        assertEquals(Math.toRadians(2), r.height, 1e-6);
    }

    /** Writes the 2 x 2 cells to e.hdr and e.dem, and returns e.dem. */
    private File writeRaster() throws Exception {
        FileWriter hdr = new FileWriter(new File(tmp.getRoot(), "e.hdr"));
        // BYTEORDER M matches DataOutputStream, which writes shorts big-endian. The grid is
        // row-major from the top: 2200 and 500 first, then -9999 and 0.
        hdr.write("BYTEORDER M\nNROWS 2\nNCOLS 2\nNBITS 16\nNODATA -9999\n"
                  + "ULXMAP 2.5\nULYMAP 46.5\nXDIM 1\nYDIM 1\n");
        hdr.close();
        File dem = new File(tmp.getRoot(), "e.dem");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(dem));
        for (short e : ELEVATIONS)
            out.writeShort(e);
        out.close();
        return dem;
    }

    /** Shows the 2 x 2 cells of e.hdr and e.dem through a data source in a manager. */
    private IlvDefaultMapDataSource loadRaster(IlvManager manager) throws Exception {
        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(writeRaster().getPath());
        IlvDefaultMapDataSource source = new IlvDefaultMapDataSource();
        source.setFeatureIterator(reader);
        source.setManager(manager);
        // The source is inserted into the manager's data source model, and its layer is added to
        // the layer tree before start() loads the features.
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, source.getInsertionLayer());
        source.start();
        return source;
    }

    /** Draws a manager in a view of 20 x 20 pixels showing the raster. */
    private static BufferedImage draw(IlvManager manager) {
        IlvManagerView view = new IlvManagerView(manager);
        // The scale is 10 pixels a degree. Longitude 2 maps to 10 * 2 - 20 = 0 and y = -47 maps to
        // 10 * -47 + 470 = 0, so the 2-degree raster fills the 20 by 20 image exactly and each
        // cell is 10 by 10 pixels.
        view.setTransformer(new IlvTransformer(10, 0, 0, 10, -20, 470));
        BufferedImage screen = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = screen.createGraphics();
        manager.draw(g, view);
        g.dispose();
        return screen;
    }

    /**
     * A raster map saved with its objects reads back from the map file and its image file alone,
     * drawing the same pixels.
     */
    @Test
    public void savedRasterReadsBackFromItsImageFile() throws Exception {
        IlvManager manager = new IlvManager();
        loadRaster(manager);
        String file = new File(tmp.getRoot(), "e.ivl").getPath();
        IlvMapOutputStream out = new IlvMapOutputStream(file, false);
        // With objects written, the raster's pixels go into the saved output.
        out.setWritingObjects(true);
        out.write(manager, true);
        out.close();
        // Deleting the source files forces the reload to rely on the saved map alone.
        assertTrue(new File(tmp.getRoot(), "e.dem").delete());
        assertTrue(new File(tmp.getRoot(), "e.hdr").delete());

        IlvManager loaded = new IlvManager();
        new IlvMapInputStream(file).read(loaded);
        BufferedImage before = draw(manager), after = draw(loaded);
        // The whole 20 by 20 pixel arrays are compared, so any placement or color difference
        // fails.
        assertArrayEquals(before.getRGB(0, 0, 20, 20, null, 0, 20),
                          after.getRGB(0, 0, 20, 20, null, 0, 20));
    }
}
