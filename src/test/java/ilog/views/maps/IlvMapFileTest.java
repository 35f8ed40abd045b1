/*
 * Builds a small map and saves it with the map output stream. The map has a one-point shapefile, a
 * UTM coordinate system, display preferences, an area of interest, and a shapefile data source
 * whose layer sits in the map layer tree. The first test writes the graphic objects too, reloads
 * them into an empty manager, and checks the layers, style, marker position, attributes,
 * properties and data-source links. The second test writes a binary file with the structure only;
 * it checks that the file is recognised and that the marker is rebuilt on loading. A third test
 * checks image file naming.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvRect;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.datasource.IlvShapeDataSource;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.projection.IlvUniversalTransverseMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.awt.Color;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvMapFileTest {

    /**
     * Each test gets its own folder for the shapefile and .ivl files, deleted afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A UTM manager showing a one-town shapefile through a shapefile data source. */
    private IlvShapeDataSource makeMap(IlvManager manager) throws Exception {
        // towns.shp, towns.shx and towns.dbf share this base; the data source later opens the .shp
        // file.
        String base = dir.getRoot() + File.separator + "towns";
        // The same info drives both the DBF column description and the attribute property written
        // through it.
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {"NAME", "POP"},
            new Class[] {IlvStringAttribute.class, IlvIntegerAttribute.class},
            new boolean[] {true, true});
        IlvSHPWriter shp = new IlvSHPWriter(base + ".shp", base + ".shx");
        IlvDBFWriter dbf = new IlvDBFWriter(new IlvDBFAttributeInfo(info), base + ".dbf");
        IlvMapFeature f = new IlvMapFeature();
        // The single town sits at longitude 2.35 and latitude 48.85; its UTM position is checked
        // after loading.
        f.setGeometry(new IlvMapPoint(new IlvCoordinate(2.35, 48.85)));
        shp.writeFeature(f);
        dbf.writeAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {
            new IlvStringAttribute("Paris"), new IlvIntegerAttribute(2148)}));
        // Both writers are closed before the data source opens the files.
        shp.close();
        dbf.close();

        manager.removeLayer(0, false); // the empty default layer would come back as a map layer
        IlvProjectedCoordinateSystem utm = new IlvProjectedCoordinateSystem("UTM 31",
            new IlvUniversalTransverseMercatorProjection(31));
        manager.setNamedProperty(new IlvCoordinateSystemProperty(utm));
        IlvDisplayPreferencesProperty.GetDisplayPreferences(manager)
            .setDistanceUnit(IlvLinearUnit.KILOMETER, true);
        IlvAreasOfInterestProperty.GetAreasOfInterest(manager)
            .addElement(new IlvAreaOfInterest("Paris", new IlvRect(1, 2, 3, 4), 0, null));
        IlvShapeDataSource source = new IlvShapeDataSource(base + ".shp", true);
        source.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        // The data source's insertion layer becomes a top-level child (null parent), which the
        // tests later find as the only child of null.
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, source.getInsertionLayer());
        // start loads the shapefile into the manager. The red foreground is then set on the
        // insertion layer's style, and the loaded map must keep that colour and share the style
        // with the marker.
        source.start();
        ((IlvPointStyle)source.getInsertionLayer().getStyle()).setForeground(Color.red);
        return source;
    }

    /** A map saved to a .ivl file and loaded into a new manager comes back whole. */
    @Test
    public void savesAndLoadsMap() throws Exception {
        IlvManager manager = new IlvManager();
        IlvShapeDataSource source = makeMap(manager);
        IlvProjectedCoordinateSystem utm = (IlvProjectedCoordinateSystem)
            IlvCoordinateSystemProperty.GetCoordinateSystem(manager);

        String file = dir.getRoot() + File.separator + "map.ivl";
        // The second constructor argument is false here and true in the structure-only test, which
        // writes a binary file.
        IlvMapOutputStream out = new IlvMapOutputStream(file, false);
        out.setWritingObjects(true);
        out.write(manager, true);
        out.close();
        assertTrue(IlvMapInputStream.isIVL(file));

        IlvManager loaded = new IlvManager();
        new IlvMapInputStream(file).read(loaded);

        IlvMapLayerTreeModel tree = IlvMapLayerTreeProperty.GetMapLayerTreeModel(loaded);
        IlvMapLayer[] layers = tree.getChildren(null);
        assertEquals(1, layers.length);
        // There is exactly one manager layer, because makeMap removed the default layer before
        // building.
        assertEquals(1, loaded.getLayersCount());
        IlvManagerLayer ml = layers[0].getManagerLayer();
        assertSame(loaded.getManagerLayer(0), ml);
        // After loading, the map layer, its manager layer and the layer property point at one
        // another.
        assertSame(layers[0], IlvMapLayerProperty.getMapLayer(ml));
        assertEquals(Color.red, ((IlvPointStyle)layers[0].getStyle()).getForeground());
        assertEquals(1, ml.getCardinal());
        IlvMapMarker m = (IlvMapMarker)ml.getObject(0);
        // The marker must hold the same style instance as its layer, not a copy.
        assertSame(layers[0].getStyle(), m.getStyle());
        // 48.85N 2.35E in UTM zone 31 (Snyder, TM ellipsoid series): E 452315 m, N 5410985 m;
        // the manager's y axis points down
        assertEquals(452315, m.getPoint().x, 1);
        assertEquals(-5410985, m.getPoint().y, 1);
        IlvFeatureAttributeProperty a = (IlvFeatureAttributeProperty)
            m.getNamedProperty(IlvAttributeProperty.NAME);
        assertEquals("Paris", ((IlvStringAttribute)a.getAttribute("NAME")).getString());
        // The coordinate systems are compared through their text form.
        assertEquals(utm.toString(), IlvCoordinateSystemProperty.GetCoordinateSystem(loaded).toString());
        assertEquals(IlvLinearUnit.KILOMETER,
            IlvDisplayPreferencesProperty.GetDisplayPreferences(loaded).getDistanceUnit());
        IlvAreaOfInterest area = (IlvAreaOfInterest)
            IlvAreasOfInterestProperty.GetAreasOfInterest(loaded).getElementAt(0);
        assertEquals("Paris", area.getName());
        assertEquals(new IlvRect(1, 2, 3, 4), area.getRectangle());
        IlvMapDataSource s = IlvMapDataSourceProperty.GetMapDataSourceModel(loaded)
            .getDataSource(source.getName());
        assertTrue(s instanceof IlvShapeDataSource);
        assertSame(s, layers[0].getDataSource());
        // The data source and the map layer refer to each other both ways in the loaded model.
        assertSame(layers[0], s.getInsertionLayer());
    }

    /** A binary file holding the structure only is told from other files, by
     *  path and by URL, and its data source reads its shapefile again when it is loaded. */
    @Test
    public void savesStructureOnly() throws Exception {
        IlvManager manager = new IlvManager();
        makeMap(manager);
        File file = new File(dir.getRoot(), "structure.ivl");
        IlvMapOutputStream out = new IlvMapOutputStream(file.getPath(), true);
        // No markers are written, so the count of 1 below depends on towns.shp still being at its
        // saved path when the file is loaded.
        out.setWritingObjects(false);
        out.write(manager, true);
        out.close();
        assertTrue(IlvMapInputStream.isIVL(file.getPath()));
        // Both the path overload and the URL overload must recognise the file.
        assertTrue(IlvMapInputStream.isIVL(file.toURI().toURL()));
        // An existing shapefile is not IVL, so the check looks at more than whether the file
        // exists.
        assertFalse(IlvMapInputStream.isIVL(new File(dir.getRoot(), "towns.shp").getPath()));

        IlvManager loaded = new IlvManager();
        new IlvMapInputStream(file.getPath()).read(loaded);
        IlvManagerLayer ml = IlvMapLayerTreeProperty.GetMapLayerTreeModel(loaded)
            .getChildren(null)[0].getManagerLayer();
        assertEquals(1, ml.getCardinal());
        assertEquals(452315, ((IlvMapMarker)ml.getObject(0)).getPoint().x, 1);
    }

    /** The image file name takes the place of the IVL suffix, whatever the suffix lengths. */
    @Test
    public void imageFileNameReplacesSuffix() {
        // The suffix is a static setting, so it is reset to null in finally to keep it from
        // leaking into other tests.
        IlvMapOutputStream.setImageFileSuffix("tiff");
        try {
            // The four-letter tiff replaces the three-letter ivl.
            assertEquals("world.tiff", IlvMapOutputStream.withImageFileSuffix("world.ivl"));
        } finally {
            IlvMapOutputStream.setImageFileSuffix(null);
        }
    }
}
