/*
 * Writes a four-point shapefile with writeTowns and loads it with IlvTiledShapeDataSource into a
 * 100 x 100 view. It then checks which towns the tiled layer holds as the view moves or zooms. The
 * helper start runs the source single-threaded and paints once, so the first check sees the tiles
 * of the starting view. Each later view change asks for a redraw. The first test uses the source's
 * own tiling with no .idx file; the second saves a spatial index next to the .shp, and each of its
 * cells becomes one tile.
 */
package ilog.views.maps.datasource;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.format.shapefile.IlvShapeSpatialIndex;
import ilog.views.maps.geometry.IlvMapPoint;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvTiledShapeDataSourceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Writes towns.shp, .shx, .dbf: a named point at each corner of 10..20 E, 40..50 N. */
    private String writeTowns() throws Exception {
        // The base ends with a dot so the three extensions can be appended.
        String p = dir.getRoot() + File.separator + "towns.";
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {"NAME"},
            new Class[] {IlvStringAttribute.class}, new boolean[] {true});
        IlvSHPWriter shp = new IlvSHPWriter(p + "shp", p + "shx");
        IlvDBFWriter dbf = new IlvDBFWriter(new IlvDBFAttributeInfo(info), p + "dbf");
        String[] names = {"NW", "NE", "SW", "SE"};
        // Record i of the .shp pairs with row i of the .dbf; the record numbers 0 to 3 given to
        // index.add in the second test refer to this order.
        double[][] xy = {{10, 50}, {20, 50}, {10, 40}, {20, 40}};
        for (int i = 0; i < 4; i++) {
            IlvMapFeature f = new IlvMapFeature();
            f.setGeometry(new IlvMapPoint(new IlvCoordinate(xy[i][0], xy[i][1])));
            shp.writeFeature(f);
            dbf.writeAttributes(new IlvFeatureAttributeProperty(info,
                new IlvFeatureAttribute[] {new IlvStringAttribute(names[i])}));
        }
        // Both writers are closed to finish the files before a source reads them.
        shp.close();
        dbf.close();
        return p + "shp";
    }

    /** The names of the towns whose graphics the layer holds. */
    private static Set<String> shown(IlvManagerLayer layer) {
        Set<String> names = new TreeSet<String>();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements(); ) {
            IlvFeatureAttributeProperty a = (IlvFeatureAttributeProperty)
                e.nextElement().getNamedProperty(IlvAttributeProperty.NAME);
            names.add(((IlvStringAttribute)a.getAttribute("NAME")).getString());
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new TreeSet<String>(Arrays.asList(names));
    }

    /** A 100 x 100 view of a new manager, 20 pixels a degree, on 9.5..14.5 E, 46..51 N. */
    private static IlvManagerView view() {
        IlvManagerView view = new IlvManagerView(new IlvManager());
        view.setSize(100, 100);
        // manager coordinates are longitude, -latitude
        view.setTransformer(new IlvTransformer(20, 0, 0, 20, -190, 1020));
        return view;
    }

    private static IlvTiledShapeDataSource start(String shp, IlvManagerView view)
        throws Exception {
        IlvTiledShapeDataSource source = new IlvTiledShapeDataSource(shp, true);
        // Loading on the calling thread means the layer is filled by the time paint returns.
        source.setMultiThreaded(false);
        source.setManager(view.getManager());
        source.start();
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        return source;
    }

    @Test
    public void movingTheViewLoadsTheTilesItShows() throws Exception {
        IlvManagerView view = view();
        // no .idx: 1-degree tiles over the data; the view shows the north-west one
        IlvManagerLayer layer = start(writeTowns(), view).getTiledLayer();
        // Only NW, at 10 E, 50 N, lies inside 9.5..14.5 E, 46..51 N.
        assertEquals(set("NW"), shown(layer));
        // 10 degrees south: 36..41 N; the north-west tile is released
        view.translate(0, -200, true);
        assertEquals(set("SW"), shown(layer));
        // zoomed out 4 times: 9.5..29.5 E, 21..41 N
        view.zoom(new IlvPoint(0, 0), 0.25, 0.25, true);
        assertEquals(set("SE", "SW"), shown(layer));
    }

    @Test
    public void everyCellOfTheSpatialIndexIsATile() throws Exception {
        String shp = writeTowns();
        // a .idx of 2 x 2 cells of 5 degrees from 10 E, 50 N, each listing its town
        IlvShapeSpatialIndex index =
            new IlvShapeSpatialIndex(2, 2, new IlvCoordinate(10, 50), 5, 5);
        // Each of the four cells gets the record number of the one town inside it.
        index.add(0, 0, 0);
        index.add(1, 0, 1);
        index.add(0, 1, 2);
        index.add(1, 1, 3);
        // Saved beside the .shp under the same base name.
        index.save(shp.replace(".shp", ".idx"));
        IlvManagerView view = view();
        IlvManagerLayer layer = start(shp, view).getTiledLayer();
        // NW is still the only town shown, since only its cell meets the starting view.
        assertEquals(set("NW"), shown(layer));
        // zoomed out 4 times: 9.5..29.5 E, 31..51 N
        view.zoom(new IlvPoint(0, 0), 0.25, 0.25, true);
        assertEquals(set("NE", "NW", "SE", "SW"), shown(layer));
    }
}
