/*
 * Checks that the DB2 and the Informix data sources read the same spatial tables, filled once by
 * SpatialDb, into a geographic map. Each test gets one source of each kind from sources(). load()
 * then registers the source in the manager's data source model and layer tree and starts it.
 * shown() paints the view into an offscreen image so the tiles in sight get loaded, then collects
 * the graphics of the source's insertion layer. The other helpers read the name attribute or
 * hit-test a graphic, so tests can compare features by name and by position.
 */
package ilog.views.maps.datasource.ibm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.datasource.ibm.db2.IlvDB2DataSource;
import ilog.views.maps.datasource.ibm.informix.IlvInformixDataSource;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvDBDataSourceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A 100 x 100 view of a new geographic map (x: longitude, y: -latitude, in degrees). */
    private static IlvManagerView view(double lon, double lat, double pixelsPerDegree) {
        IlvManager manager = new IlvManager();
        // The WGS84 geographic system makes the map geographic, so the UTM rows are expected to
        // come out in degrees.
        manager.setNamedProperty(
            new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(100, 100);
        // Manager x maps to ppd·x + 50 − ppd·lon and y to ppd·y + 50 + ppd·lat, so the point (lon,
        // −lat) lands on pixel (50, 50) and the view spans 50/ppd degrees either side; view(3, 45,
        // 20) maps x = 3 to 60 + 50 − 60 = 50 and shows 0.5–5.5 E, 42.5–47.5 N, while view(20, 20,
        // 1) shows −30 to 70 on both axes.
        view.setTransformer(new IlvTransformer(pixelsPerDegree, 0, 0, pixelsPerDegree,
            50 - pixelsPerDegree * lon, 50 + pixelsPerDegree * lat));
        return view;
    }

    /** The DB2 and the Informix source of a table of SpatialDb. */
    private static IlvDBDataSource[] sources(String table) throws Exception {
        return sources("gis", table);
    }

    /**
     * fill() runs first so the tables exist before either source reads its catalog; every test
     * table names its geometry column geom, hence schema.table.geom.
     */
    private static IlvDBDataSource[] sources(String schema, String table) throws Exception {
        SpatialDb.fill();
        String layer = schema + "." + table + ".geom";
        return new IlvDBDataSource[] {new IlvDB2DataSource(SpatialDb.db2("gis"), layer),
                                      new IlvInformixDataSource(SpatialDb.informix("gis"), layer)};
    }

    /** Starts the source in the manager of the view and draws the view (loading its tiles). */
    private static List<IlvGraphic> load(IlvDBDataSource source, IlvManagerView view)
        throws Exception {
        IlvManager manager = view.getManager();
        // Loading on the calling thread lets shown() find the graphics as soon as paint returns;
        // background loading could leave the list empty or partial.
        source.setMultiThreaded(false);
        source.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager)
            .addChild(null, source.getInsertionLayer());
        // start() comes last, once the source has its manager and its insertion layer sits in the
        // layer tree.
        source.start();
        return shown(view, source);
    }

    private static List<IlvGraphic> shown(IlvManagerView view, IlvDBDataSource source) {
        // Painting is what makes the tiled source load the tiles covering the view; the image only
        // receives the drawing and is dropped.
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        List<IlvGraphic> graphics = new ArrayList<IlvGraphic>();
        // Only the source's own manager layer is read, so graphics of other layers never count.
        for (IlvGraphicEnumeration e = source.getInsertionLayer().getManagerLayer().getElements();
             e.hasMoreElements(); )
            graphics.add(e.nextElement());
        return graphics;
    }

    private static IlvFeatureAttributeProperty attributes(IlvGraphic g) {
        // The cast expects every graphic of a source to carry its row's attributes as a feature
        // attribute property.
        return (IlvFeatureAttributeProperty)g.getNamedProperty(IlvAttributeProperty.NAME);
    }

    /** The names of the features shown. */
    private static Set<String> names(List<IlvGraphic> graphics) {
        // A TreeSet sorts and merges duplicates, so a row drawn twice would not show here;
        // drawsEachRowOnce counts the list instead.
        Set<String> names = new TreeSet<String>();
        for (IlvGraphic g : graphics)
            names.add(((IlvStringAttribute)attributes(g).getAttribute("name")).getString());
        return names;
    }

    private static boolean contains(IlvGraphic g, float lon, float lat) {
        // at 100 pixels a degree
        IlvPoint p = new IlvPoint(lon, -lat), tp = new IlvPoint(100 * lon, -100 * lat);
        // The point is passed both in manager coordinates (lon, −lat) and through the 100-to-1
        // transformer: 3.7 E 1.1 N gives (3.7, −1.1) and (370, −110).
        return g.contains(p, tp, new IlvTransformer(100, 0, 0, 100, 0, 0));
    }

    /** The towns (points), a road (line) and a lake with an island (polygon) of UTM
     *  tables come into a geographic map with their attributes. */
    @Test
    public void loadsPointsLinesAndPolygonsWithAttributes() throws Exception {
        for (IlvDBDataSource towns : sources("towns")) {
            List<IlvGraphic> graphics = load(towns, view(20, 20, 1));
            // The source reports the coordinate system of the stored rows, not the one of the map.
            assertEquals("WGS 84 / UTM zone 31N", towns.getCoordinateSystem().getName());
            // At one pixel a degree the view covers all four towns, Equa on the equator included.
            assertEquals(new TreeSet<String>(Arrays.asList("East", "Equa", "Mid", "West")),
                         names(graphics));
            for (IlvGraphic g : graphics) {
                IlvFeatureAttributeProperty a = attributes(g);
                if (!"Mid".equals(((IlvStringAttribute)a.getAttribute("name")).getString()))
                    continue;
                // UTM 31N (500000, 4982950.40): 3 E 45 N
                IlvPoint p = ((IlvMarker)g).getPoint();
                // Manager y is minus the latitude, hence −45 for 45 N.
                assertEquals(3, p.x, 1e-4);
                assertEquals(-45, p.y, 1e-4);
                assertEquals(200, ((IlvIntegerAttribute)a.getAttribute("pop")).getValue());
                assertEquals(350.25, IlvDoubleAttribute.DoubleValue(a, "alt"), 0);
                assertEquals(4, a.getInfo().getAttributesCount()); // id, name, pop, alt
            }
        }
        for (IlvDBDataSource roads : sources("roads")) {
            List<IlvGraphic> graphics = load(roads, view(20, 20, 1));
            assertFalse(graphics.isEmpty());
            for (IlvGraphic g : graphics) {
                IlvPoint[] p = ((IlvPolyline)g).getPoints();
                // The three vertices of the line come through in order: the first at 3 E on the
                // equator, the last at Mid's position.
                assertEquals(3, p.length);
                assertEquals(3, p[0].x, 1e-4);
                assertEquals(0, p[0].y, 1e-4);
                assertEquals(-45, p[2].y, 1e-4);
                assertEquals("N1", ((IlvStringAttribute)attributes(g).getAttribute("name"))
                             .getString());
            }
        }
        for (IlvDBDataSource lakes : sources("lakes")) {
            List<IlvGraphic> graphics = load(lakes, view(20, 20, 1));
            assertFalse(graphics.isEmpty());
            for (IlvGraphic g : graphics) {
                // The outer ring spans eastings 400000–600000 and northings 100000–300000, about
                // 0.9 degrees either side of 3 E and roughly 0.9 to 2.7 N, so 5 E lies outside it.
                assertTrue(contains(g, 3.7f, 1.1f));
                assertFalse(contains(g, 2.7f, 2.1f)); // the island
                assertFalse(contains(g, 5, 1.1f));
            }
        }
    }

    /** A column of the generic geometry type shows its point and its line. */
    @Test
    public void loadsGenericGeometryColumn() throws Exception {
        // gisx is passed as the schema in place of gis; this table's one geometry column mixes a
        // point and a line.
        for (IlvDBDataSource shapes : sources("gisx", "shapes")) {
            assertEquals(new TreeSet<String>(Arrays.asList("Path", "Spot")),
                         names(load(shapes, view(20, 20, 1))));
        }
    }

    /** A table whose only column read is the geometry shows its point. */
    @Test
    public void loadsTableWithoutAttributes() throws Exception {
        for (IlvDBDataSource bare : sources("gisx", "bare")) {
            assertFalse(load(bare, view(20, 20, 1)).isEmpty());
        }
    }

    /** A view on 3 E 45 N loads the tiles it shows only, with the town there. */
    @Test
    public void loadsTheRegionShown() throws Exception {
        // under a locale whose decimal separator is a comma, the SQL keeps its decimal points
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            for (IlvDBDataSource towns : sources("towns")) {
                // At 20 pixels a degree the view covers 0.5–5.5 E and 42.5–47.5 N, where only Mid
                // lies.
                assertEquals(Collections.singleton("Mid"), names(load(towns, view(3, 45, 20))));
            }
        } finally {
            // Restored in finally so a failed assertion does not leave the French locale to later
            // tests.
            Locale.setDefault(locale);
        }
    }

    /** The road of the keyed table, met by many tiles, is drawn once with its attributes. */
    @Test
    public void drawsEachRowOnce() throws Exception {
        for (IlvDBDataSource roads : sources("roads")) {
            List<IlvGraphic> graphics = load(roads, view(20, 20, 1));
            // At one pixel a degree many tiles each meet the road running from 0 N to 45 N; a size
            // of 1 shows the keyed row was not added once per tile.
            assertEquals(1, graphics.size());
            assertEquals(Collections.singleton("N1"), names(graphics));
        }
    }

    /** A region set on a new iterator before any read: the first read gives the rows in it. */
    @Test
    public void aRegionSetBeforeReadingIsKept() throws Exception {
        for (IlvDBDataSource towns : sources("towns")) {
            // The iterator is taken straight from the source, with no view involved, so only the
            // region filters the rows.
            IlvDBFeatureIterator it = (IlvDBFeatureIterator)towns.getFeatureIterator();
            // The bounds are in radians, here 2–4 E and 44–46 N, a box holding Mid only.
            it.setRegionOfInterest(Math.toRadians(2), Math.toRadians(44), Math.toRadians(4),
                                   Math.toRadians(46));
            assertEquals("Mid", ((IlvStringAttribute)it.getNextFeature().getAttributes()
                                 .getAttribute("name")).getString());
            // null marks that no rows are left.
            assertNull(it.getNextFeature());
        }
    }

    /** A map holding a source is saved in a .ivl file (the source, its connection
     *  information and its password) and loaded back: the source shows the towns again. */
    @Test
    public void savesAndLoadsBackInMapFile() throws Exception {
        for (IlvDBDataSource towns : sources("towns")) {
            IlvManagerView view = view(3, 45, 20);
            load(towns, view);
            File file = dir.newFile();
            IlvMapOutputStream out = new IlvMapOutputStream(file.getPath(), false);
            // With setWritingObjects(false) on the stream, the assertion below checks the towns
            // that the restored source shows.
            out.setWritingObjects(false);
            out.write(view.getManager(), true);
            out.close();

            // A new view on the same spot, so the restored source is asked for the same tiles.
            IlvManagerView loaded = view(3, 45, 20);
            new IlvMapInputStream(file.getPath()).read(loaded.getManager());
            IlvDBDataSource source = (IlvDBDataSource)IlvMapDataSourceProperty
                .GetMapDataSourceModel(loaded.getManager()).getDataSource(towns.getName());
            assertEquals(towns.getClass(), source.getClass());
            // shown() only paints and collects: the restored source is not started again here.
            assertEquals(Collections.singleton("Mid"), names(shown(loaded, source)));
        }
    }
}
