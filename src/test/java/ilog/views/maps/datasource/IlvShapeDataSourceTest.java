/*
 * Writes tiny point shapefiles into a temporary folder through Shapes.write and loads them with
 * IlvShapeDataSource. The first test follows the full order of calls: set the manager, register
 * the source in the data source model, add its insertion layer to the layer tree, then start. It
 * checks the markers, style, coordinates and attributes that result. The second test checks that a
 * source with forced backups, never started, reports no feature to a traversal.
 */
package ilog.views.maps.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.style.IlvPointStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvShapeDataSourceTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so both tests
     * can write towns.shp.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A point shapefile becomes a styled map layer of the tree whose markers carry the
     *  attributes, at the place of the towns. */
    @Test
    public void loadsShapefileIntoLayerTree() throws Exception {
        String shp = Shapes.write(dir.getRoot() + File.separator + "towns",
            new IlvMapGeometry[] {new IlvMapPoint(new IlvCoordinate(2.35, 48.85)),
                                  new IlvMapPoint(new IlvCoordinate(4.83, 45.76))},
            new String[] {"Paris", "Lyon"}, new int[] {2148, 513});
        IlvManager manager = new IlvManager();
        IlvShapeDataSource source = new IlvShapeDataSource(shp, true);
        source.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        IlvMapLayerTreeModel tree = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
        // The insertion layer is added at the tree root (null parent) before start, so the tree
        // then holds exactly this one top layer.
        tree.addChild(null, source.getInsertionLayer());
        source.start();

        IlvMapLayer[] layers = tree.getChildren(null);
        assertEquals(1, layers.length);
        assertSame(source.getInsertionLayer(), layers[0]);
        assertTrue(layers[0].getStyle() instanceof IlvPointStyle);
        IlvManagerLayer ml = layers[0].getManagerLayer();
        assertSame(manager, ml.getManager());
        // Two records give two graphics in file order, so object 0 is Paris.
        assertEquals(2, ml.getCardinal());
        IlvGraphic paris = ml.getObject(0);
        assertTrue(paris instanceof IlvMapMarker);
        // The marker shares the layer's style object rather than holding its own.
        assertSame(layers[0].getStyle(), ((IlvMapMarker)paris).getStyle());
        // manager coordinates of a geographic map: longitude, -latitude, in degrees
        assertEquals(2.35, ((IlvMapMarker)paris).getPoint().x, 1e-5);
        assertEquals(-48.85, ((IlvMapMarker)paris).getPoint().y, 1e-5);
        IlvFeatureAttributeProperty a = (IlvFeatureAttributeProperty)
            paris.getNamedProperty(IlvAttributeProperty.NAME);
        assertEquals("Paris", ((IlvStringAttribute)a.getAttribute("NAME")).getString());
        // dBASE numbers are read as doubles
        assertEquals(2148, IlvDoubleAttribute.DoubleValue(a, "POP"), 0);
        // IlvMapLayer.get leads from a graphic back to its map layer in the tree.
        assertSame(layers[0], IlvMapLayer.get(paris));
    }

    /** Backups forced on a source whose layer holds no graphic yet: a traversal of the source
     *  meets no feature. */
    @Test
    public void emptyForcedBackupsGiveNoFeature() throws Exception {
        String shp = Shapes.write(dir.getRoot() + File.separator + "towns",
            new IlvMapGeometry[] {new IlvMapPoint(new IlvCoordinate(2.35, 48.85))},
            new String[] {"Paris"}, new int[] {2148});
        IlvManager manager = new IlvManager();
        IlvShapeDataSource source = new IlvShapeDataSource(shp, true);
        source.setManager(manager);
        // The layer is in the tree but start is never called, so its manager layer is still empty.
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, source.getInsertionLayer());
        source.setForceUsingBackupDataSource(true);
        List<IlvMapFeature> met = new ArrayList<IlvMapFeature>();
        // The area is passed as null; the lambda collects every feature the traversal reports.
        source.mapIntersects(null, (feature, layer) -> met.add(feature));
        assertTrue(met.isEmpty());
    }
}
